/*
 * Renders the buffering panel: it builds one modifier chain, emits a node through the composer,
 * then places a clapper cat above one line of text. invoke only unboxes its arguments and hands
 * them to render. render issues its composer calls in a fixed sequence, from f(-483455358) through
 * the final G, H and G calls.
 */
package app.tv.ui;

import C.J1_2;
import C.d1_2;

import h0.E_2;

// Rounded panel with a clapper cat and a buffering message, shown while the stream buffers.
public final class BufferingLambda extends r3.p_2 implements q3.q_2 {
   public static final BufferingLambda INSTANCE;

   static {
      BufferingLambda instance = new BufferingLambda();
      INSTANCE = instance;
   }

   /**
    * The 3 matches the three arguments that invoke accepts.
    */
   public BufferingLambda() {
      super(3);
   }

   public final void render(m.g_2 $this$AnimatedVisibility, C.n_2 composer, int changed) {
      r3.o_2.e($this$AnimatedVisibility, "$this$AnimatedVisibility");
      // The same C.q_2.H() check also guards C.q_2.P() at the end. The key passed here equals the
      // one TvPlayerScreenSingletons uses to register this lambda.
      if (C.q_2.H()) {
         C.q_2.Q(1081630486, changed, -1, "com.eldetor.tv.ui.ComposableSingletons$TvPlayerScreenKt.lambda-1.<anonymous> (TvPlayerScreen.kt:2121)");
      }

      androidx.compose.ui.d_2.a_2 companion = androidx.compose.ui.d_2.a_5;
      float cornerRadius = 20;
      androidx.compose.ui.d_2 clipped = R.f_2.a(companion, v.g_2.c(D0.i_2.f(cornerRadius)));
      DanmakuTheme theme = DanmakuTheme.INSTANCE;
      // Both v.g_2.c shapes, the one for R.f_2.a and the one for o.f_2.g, take cornerRadius 20, so
      // they always match. The 1.2 width goes with getWarmStyle, and 28 and 18 are the last two
      // values given to c_2.j.
      androidx.compose.ui.d_2 modifier = androidx.compose.foundation.layout.c_2.j(o.f_2.g(androidx.compose.foundation.c_2.b(clipped, theme.getOutlineStyle(), null, 0.0F, 6, null), D0.i_2.f((float)1.2), theme.getWarmStyle(), v.g_2.c(D0.i_2.f(cornerRadius))), D0.i_2.f(28), D0.i_2.f(18));
      O.b_2.b_3 horizontalAlignment = O.b_2.a.g();
      r.a_2.e_2 verticalArrangement = r.a_2.a.m(D0.i_2.f(8));
      composer.f(-483455358);
      E_2 measurePolicy = r.i_2.a(verticalArrangement, horizontalAlignment, composer, 54);
      composer.f(-1323940314);
      int compositeKeyHash = C.k_2.a(composer, 0);
      C.y_2 localMap = composer.r();
      j0.g_2.a_2 nodeCompanion = j0.g_2.k;
      q3.a_2 factory = nodeCompanion.a();
      q3.q_2 materializer = h0.u_2.a(modifier);
      if (!(composer.K() instanceof C.g_2)) {
         C.k_2.c();
      }

      composer.A();
      // The factory is passed in only when composer.p() is true; otherwise composer.t() runs
      // instead.
      if (composer.p()) {
         composer.I(factory);
      } else {
         composer.t();
      }

      C.n_2 updater = J1_2.a(composer);
      J1_2.b(updater, measurePolicy, nodeCompanion.c());
      J1_2.b(updater, localMap, nodeCompanion.e());
      q3.p_2 setCompositeKeyHash = nodeCompanion.b();
      // The hash is written only on a p() pass or when the stored h() value differs, so an
      // unchanged hash causes no z or g call.
      if (updater.p() || !r3.o_2.a(updater.h(), compositeKeyHash)) {
         updater.z(compositeKeyHash);
         updater.g(compositeKeyHash, setCompositeKeyHash);
      }

      materializer.invoke(d1_2.a(d1_2.b(composer)), composer, 0);
      composer.f(2058660585);
      r.l_2 columnScope = r.l_2.a;
      // The cat is sized 74 with 1.1F passed to a_2.b. The text below it uses size 18 in
      // theme.getColorBright().
      TvSharedComponentsKt.TvClapperCat(androidx.compose.foundation.layout.a_2.b(androidx.compose.foundation.layout.d_2.n(companion, D0.i_2.f(74)), 1.1F, false, 2, null), composer, 6, 0);
      A.u_2.a("\u6b63\u5728\u7f13\u51b2\u89c6\u9891\u6d41...", null, theme.getColorBright(), D0.y_2.e(18), null, w0.q_2.o.a(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199686, 0, 131026);
      composer.G();
      composer.H();
      composer.G();
      composer.G();
      if (C.q_2.H()) {
         C.q_2.P();
      }

   }

   @Override
   public Object invoke(Object scope, Object composer, Object changed) {
      // The arguments are cast without checks, so other types throw ClassCastException. The result
      // is always d3.w_2.a.
      render((m.g_2) scope, (C.n_2) composer, ((Number) changed).intValue());
      return d3.w_2.a;
   }
}
