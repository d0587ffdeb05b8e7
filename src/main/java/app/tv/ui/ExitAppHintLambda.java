/*
 * Renders a centered line of text in a rounded box, in the same way as ExitHintLambda. Only the
 * message and the key differ, so a styling change to one of them usually belongs in both.
 */
package app.tv.ui;

import C.J1_2;
import C.d1_2;

import U.u0_2;

import h0.E_2;

// Pill-shaped hint asking for a second back press to leave the app.
public final class ExitAppHintLambda extends r3.p_2 implements q3.q_2 {
   public static final ExitAppHintLambda INSTANCE;

   static {
      ExitAppHintLambda instance = new ExitAppHintLambda();
      INSTANCE = instance;
   }

   public ExitAppHintLambda() {
      super(3);
   }

   public final void render(m.g_2 $this$AnimatedVisibility, C.n_2 composer, int changed) {
      r3.o_2.e($this$AnimatedVisibility, "$this$AnimatedVisibility");
      // The key must match the TvSharedComponentsSingletons registration, and the same H() check
      // guards P() at the end.
      if (C.q_2.H()) {
         C.q_2.Q(533282530, changed, -1, "com.eldetor.tv.ui.ComposableSingletons$TvSharedComponentsKt.lambda-1.<anonymous> (TvSharedComponents.kt:449)");
      }

      androidx.compose.ui.d_2.a_2 companion = androidx.compose.ui.d_2.a_5;
      // One value is shared by both v.g_2.c shapes, so the R.f_2.a clip and the o.f_2.f outline
      // cannot drift apart.
      float cornerRadius = 999;
      androidx.compose.ui.d_2 clipped = R.f_2.a(companion, v.g_2.c(D0.i_2.f(cornerRadius)));
      DanmakuTheme theme = DanmakuTheme.INSTANCE;
      androidx.compose.ui.d_2 modifier = androidx.compose.foundation.layout.c_2.j(o.f_2.f(androidx.compose.foundation.c_2.d(clipped, theme.getColorTertiary(), null, 2, null), D0.i_2.f((float)1.5), theme.getColorPale(), v.g_2.c(D0.i_2.f(cornerRadius))), D0.i_2.f(24), D0.i_2.f(12));
      composer.f(733328855);
      // The alignment comes from O.b_2.a.m(), passed with false and flags 0, as in ExitHintLambda.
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
      if (composer.p()) {
         composer.I(factory);
      } else {
         composer.t();
      }

      C.n_2 updater = J1_2.a(composer);
      J1_2.b(updater, measurePolicy, nodeCompanion.c());
      J1_2.b(updater, localMap, nodeCompanion.e());
      q3.p_2 setCompositeKeyHash = nodeCompanion.b();
      // A true p() or a stored h() different from compositeKeyHash triggers the z and g writes;
      // otherwise they are skipped.
      if (updater.p() || !r3.o_2.a(updater.h(), compositeKeyHash)) {
         updater.z(compositeKeyHash);
         updater.g(compositeKeyHash, setCompositeKeyHash);
      }

      materializer.invoke(d1_2.a(d1_2.b(composer)), composer, 0);
      composer.f(2058660585);
      androidx.compose.foundation.layout.b_2 boxScope = androidx.compose.foundation.layout.b_2.a;
      // Size 19 and color u0_2.b.f() match ExitHintLambda.
      A.u_2.a("再按一次返回键退出应用", null, u0_2.b.f(), D0.y_2.e(19), null, w0.q_2.o.e(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026);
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
      // A wrong argument type throws ClassCastException, and the result is always d3.w_2.a.
      render((m.g_2) scope, (C.n_2) composer, ((Number) changed).intValue());
      return d3.w_2.a;
   }
}
