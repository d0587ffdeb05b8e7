/*
 * Builds the client used for external calls: the main client restricted to public hosts through
 * HttpHelpers.withPublicHostsOnly.
 */
package app.anime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import okhttp3.OkHttpClient;

public final class SafeClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
   public static final SafeClientFactory INSTANCE = new SafeClientFactory();

   public SafeClientFactory() {
      super(0);
   }

   public final OkHttpClient invoke() {
      return HttpHelpers.withPublicHostsOnly(ResourceFetcher.Companion.access$getMainClient(ResourceFetcher.companion));
   }
}
