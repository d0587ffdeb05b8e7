package app.anime;

import kotlin.jvm.functions.Function0;

/**
 * The shared loader PlaybackResolver runs each resolution through. Nothing in the code names a source
 * to fall back to, so allowFallback is taken as given and the loader's own result or failure is returned,
 * after the caller's cancellation check.
 */
public final class FallbackLoader {
   public final Object resolve(boolean allowFallback, Function0<Boolean> active, Function0<?> load) {
      PlaybackResolver.checkActive(active);
      return load.invoke();
   }
}
