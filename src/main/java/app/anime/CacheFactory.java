/*
 * Builds the shared CachedDns on first use, on top of the shared DohResolver that the Companion
 * provides.
 */
package app.anime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CacheFactory extends Lambda<CachedDns> implements Function0<CachedDns> {
   public static final CacheFactory INSTANCE = new CacheFactory();

   public CacheFactory() {
      super(0);
   }

   public final CachedDns invoke() {
      return new CachedDns(ResourceFetcher.companion.getDispatcher(), null, 2, null);
   }
}
