/*
 * Renders the back-press hint for playback: a box with one centered line of text, built through
 * the same composer sequence as the buffering panel. invoke casts its three arguments and passes
 * them to render.
 */
package app.tv.ui;

import C.J1_2;
import C.d1_2;

import U.u0_2;

import h0.E_2;

// Pill-shaped hint asking for a second back press to leave playback.
public final class ExitHintLambda extends r3.p_2 implements q3.q_2 {
   public static final ExitHintLambda INSTANCE;

   static {
      ExitHintLambda instance = new ExitHintLambda();
      INSTANCE = instance;
   }

   /**
    * The 3 is the number of arguments invoke receives.
    */
   public ExitHintLambda() {
      super(3);
   }

   public final void render(m.g_2 $this$AnimatedVisibility, C.n_2 composer, int changed) {
      r3.o_2.e($this$AnimatedVisibility, "$this$AnimatedVisibility");
      // This key is the same as the key used for this lambda in TvPlayerScreenSingletons, and
      // C.q_2.P() at the end sits behind the same H() check.
      if (C.q_2.H()) {
         C.q_2.Q(76200924, changed, -1, "com.eldetor.tv.ui.ComposableSingletons$TvPlayerScreenKt.lambda-2.<anonymous> (TvPlayerScreen.kt:2206)");
      }

      androidx.compose.ui.d_2.a_2 companion = androidx.compose.ui.d_2.a_5;
      // cornerRadius 999 feeds both shapes below, so the R.f_2.a clip and the o.f_2.f outline keep
      // one form.
      float cornerRadius = 999;
      androidx.compose.ui.d_2 clipped = R.f_2.a(companion, v.g_2.c(D0.i_2.f(cornerRadius)));
      DanmakuTheme theme = DanmakuTheme.INSTANCE;
      // getColorTertiary goes through c_2.d, the 1.5 width pairs with getColorPale, and 24 and 12
      // go to c_2.j.
      androidx.compose.ui.d_2 modifier = androidx.compose.foundation.layout.c_2.j(o.f_2.f(androidx.compose.foundation.c_2.d(clipped, theme.getColorTertiary(), null, 2, null), D0.i_2.f((float)1.5), theme.getColorPale(), v.g_2.c(D0.i_2.f(cornerRadius))), D0.i_2.f(24), D0.i_2.f(12));
      composer.f(733328855);
      // The box takes O.b_2.a.m() as its alignment, with false and flags 0.
      E_2 measurePolicy = r.f_2.g(O.b_2.a.m(), false, composer, 0);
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
      // Only a p() pass hands the factory to I; otherwise t() is called.
      if (composer.p()) {
         composer.I(factory);
      } else {
         composer.t();
      }

      C.n_2 updater = J1_2.a(composer);
      J1_2.b(updater, measurePolicy, nodeCompanion.c());
      J1_2.b(updater, localMap, nodeCompanion.e());
      q3.p_2 setCompositeKeyHash = nodeCompanion.b();
      // The hash is stored again only if p() is true or h() holds a different value.
      if (updater.p() || !r3.o_2.a(updater.h(), compositeKeyHash)) {
         updater.z(compositeKeyHash);
         updater.g(compositeKeyHash, setCompositeKeyHash);
      }

      materializer.invoke(d1_2.a(d1_2.b(composer)), composer, 0);
      composer.f(2058660585);
      androidx.compose.foundation.layout.b_2 boxScope = androidx.compose.foundation.layout.b_2.a;
      // The text is drawn at size 19 in u0_2.b.f().
      A.u_2.a("再按一次返回退出播放", null, u0_2.b.f(), D0.y_2.e(19), null, w0.q_2.o.e(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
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
      // Unchecked casts: a caller must pass an m.g_2, a C.n_2 and a Number, and gets d3.w_2.a
      // back.
      render((m.g_2) scope, (C.n_2) composer, ((Number) changed).intValue());
      return d3.w_2.a;
   }
}
