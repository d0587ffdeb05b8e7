/*
 * Builds the exit-app hint lambda once, during static initialization. The getter always returns
 * that same wrapped instance, so every caller shares it.
 */
package app.tv.ui;

// Holds the composable lambdas used by the shared TV components.
public final class TvSharedComponentsSingletons {
   public static final TvSharedComponentsSingletons INSTANCE;
   public static q3.q_2 exitAppHintLambda;

   static {
      TvSharedComponentsSingletons instance = new TvSharedComponentsSingletons();
      INSTANCE = instance;
      // The key here must stay equal to the one ExitAppHintLambda passes to C.q_2.Q.
      exitAppHintLambda = K.c_2.c(533282530, false, ExitAppHintLambda.INSTANCE);
   }

   public final q3.q_2 getExitAppHintLambda() {
      return exitAppHintLambda;
   }
}
