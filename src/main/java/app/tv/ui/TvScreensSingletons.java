/*
 * Creates the item lambda once, during static initialization, and returns that same object from
 * the getter.
 */
package app.tv.ui;

// Holds the composable lambdas used by the TV screens.
public final class TvScreensSingletons {
   public static final TvScreensSingletons INSTANCE;
   public static q3.q_2 itemLambda;

   static {
      TvScreensSingletons instance = new TvScreensSingletons();
      INSTANCE = instance;
      // The key must match the one ItemLambda passes to C.q_2.Q.
      itemLambda = K.c_2.c(674358017, false, ItemLambda.INSTANCE);
   }

   public final q3.q_2 getItemLambda() {
      return itemLambda;
   }
}
