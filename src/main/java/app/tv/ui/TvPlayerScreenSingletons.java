/*
 * Builds the buffering and exit-hint render lambdas once, during static initialization. Every
 * caller gets the same wrapped objects back through the getters.
 */
package app.tv.ui;

import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.jvm.functions.Function3;

// Holds the composable lambdas used by the TV player screen.
public final class TvPlayerScreenSingletons {
   public static final TvPlayerScreenSingletons INSTANCE;
   public static Function3 bufferingLambda;
   public static Function3 exitHintLambda;

   static {
      TvPlayerScreenSingletons instance = new TvPlayerScreenSingletons();
      INSTANCE = instance;
      // Each key here must match the key its lambda passes to ComposerKt.traceEventStart, so change the two together.
      Function3 buffering = ComposableLambdaKt.composableLambdaInstance(1081630486, false, BufferingLambda.INSTANCE);
      bufferingLambda = buffering;
      exitHintLambda = ComposableLambdaKt.composableLambdaInstance(76200924, false, ExitHintLambda.INSTANCE);
   }

   public final Function3 getBufferingLambda() {
      return bufferingLambda;
   }

   public final Function3 getExitHintLambda() {
      return exitHintLambda;
   }
}
