/*
 * Builds the client that debug instances use, derived from the main client with newBuilder.
 */
package app.anime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import okhttp3.OkHttpClient;
import java.util.concurrent.TimeUnit;

public final class FastClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
   public static final FastClientFactory INSTANCE = new FastClientFactory();

   public FastClientFactory() {
      super(0);
   }

   public final OkHttpClient invoke() {
      OkHttpClient.Builder builder = ResourceFetcher.Companion.access$getMainClient(ResourceFetcher.companion).newBuilder();
      TimeUnit unit = TimeUnit.MILLISECONDS;
      // The 1,500 ms call timeout bounds the whole call, so a slow body read fails even when each
      // single read meets its own timeout.
      return builder.connectTimeout(1500L, unit).writeTimeout(1000L, unit).readTimeout(1500L, unit).callTimeout(1500L, unit).build();
   }
}
