/*
 * Builds the buffering and exit-hint render lambdas once, during static initialization. Every
 * caller gets the same wrapped objects back through the getters.
 */
package app.tv.ui;

// Holds the composable lambdas used by the TV player screen.
public final class TvPlayerScreenSingletons {
   public static final TvPlayerScreenSingletons INSTANCE;
   public static q3.q_2 bufferingLambda;
   public static q3.q_2 exitHintLambda;

   static {
      TvPlayerScreenSingletons instance = new TvPlayerScreenSingletons();
      INSTANCE = instance;
      // Each key here must match the key its lambda passes to C.q_2.Q, so change the two together.
      q3.q_2 buffering = K.c_2.c(1081630486, false, BufferingLambda.INSTANCE);
      bufferingLambda = buffering;
      exitHintLambda = K.c_2.c(76200924, false, ExitHintLambda.INSTANCE);
   }

   public final q3.q_2 getBufferingLambda() {
      return bufferingLambda;
   }

   public final q3.q_2 getExitHintLambda() {
      return exitHintLambda;
   }
}
