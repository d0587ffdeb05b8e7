/*
 * Renders one list item: a full-width box holding a loading spinner. render either emits it or
 * takes the skip path, depending on the change flags and on $composer.B().
 */
package app.tv.ui;

import C.J1_2;
import C.d1_2;

import h0.E_2;

// List item showing a centered loading spinner.
public final class ItemLambda extends r3.p_2 implements q3.q_2 {
   public static final ItemLambda INSTANCE;

   static {
      ItemLambda instance = new ItemLambda();
      INSTANCE = instance;
   }

   public ItemLambda() {
      super(3);
   }

   public final void render(s.b_2 $this$item, C.n_2 $composer, int $changed) {
      r3.o_2.e($this$item, "$this$item");
      // The body is skipped only when the masked flags equal 16 and B() is true. For example,
      // $changed 16 or 18 masks to 16 and can skip, while 17 masks to 17 and always renders.
      if (($changed & 81) != 16 || !$composer.B()) {
         if (C.q_2.H()) {
            C.q_2.Q(674358017, $changed, -1, "com.eldetor.tv.ui.ComposableSingletons$TvScreensKt.lambda-1.<anonymous> (TvScreens.kt:1090)");
         }

         // d_2.h gets 0.0F with mask 1, and c_2.k gets 12 with mask 1, so only the values given
         // explicitly apply.
         androidx.compose.ui.d_2 modifier = androidx.compose.foundation.layout.c_2.k(androidx.compose.foundation.layout.d_2.h(androidx.compose.ui.d_2.a_5, 0.0F, 1, null), 0.0F, D0.i_2.f(12), 1, null);
         O.b_2 alignment = O.b_2.a.e();
         $composer.f(733328855);
         // O.b_2.a.e() is the alignment passed with false and flags 6.
         E_2 measurePolicy = r.f_2.g(alignment, false, $composer, 6);
         $composer.f(-1323940314);
         int compositeKeyHash = C.k_2.a($composer, 0);
         C.y_2 localMap = $composer.r();
         j0.g_2.a_2 nodeCompanion = j0.g_2.k;
         q3.a_2 factory = nodeCompanion.a();
         q3.q_2 materializer = h0.u_2.a(modifier);
         if (!($composer.K() instanceof C.g_2)) {
            C.k_2.c();
         }

         $composer.A();
         if ($composer.p()) {
            $composer.I(factory);
         } else {
            $composer.t();
         }

         C.n_2 updater = J1_2.a($composer);
         J1_2.b(updater, measurePolicy, nodeCompanion.c());
         J1_2.b(updater, localMap, nodeCompanion.e());
         q3.p_2 setCompositeKeyHash = nodeCompanion.b();
         if (updater.p() || !r3.o_2.a(updater.h(), compositeKeyHash)) {
            updater.z(compositeKeyHash);
            updater.g(compositeKeyHash, setCompositeKeyHash);
         }

         materializer.invoke(d1_2.a(d1_2.b($composer)), $composer, 0);
         $composer.f(2058660585);
         androidx.compose.foundation.layout.b_2 boxScope = androidx.compose.foundation.layout.b_2.a;
         // The spinner receives null, true and 0L, with flags 48 and 5.
         TvSharedComponentsKt.TvLoadingSpinner(null, true, 0L, $composer, 48, 5);
         $composer.G();
         $composer.H();
         $composer.G();
         $composer.G();
         if (C.q_2.H()) {
            C.q_2.P();
         }

      } else {
         // This is the path for the case where the masked flags were 16 and B() returned true.
         $composer.e();
      }
   }

   @Override
   public Object invoke(Object scope, Object composer, Object changed) {
      // The three arguments are cast blindly to s.b_2, C.n_2 and Number.
      render((s.b_2) scope, (C.n_2) composer, ((Number) changed).intValue());
      return d3.w_2.a;
   }
}
