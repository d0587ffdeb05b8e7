/*
 * Builds the client used when retry is requested. It is derived from the main client with
 * newBuilder, so it shares that client's pool and its no-redirect, no-retry settings.
 */
package app.anime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import okhttp3.OkHttpClient;
import java.util.concurrent.TimeUnit;

public final class ShortClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
   public static final ShortClientFactory INSTANCE = new ShortClientFactory();

   public ShortClientFactory() {
      super(0);
   }

   public final OkHttpClient invoke() {
      OkHttpClient.Builder builder = ResourceFetcher.Companion.access$getMainClient(ResourceFetcher.companion).newBuilder();
      TimeUnit unit = TimeUnit.SECONDS;
      // Tighter than the main client: 4 s to connect, 2 s for writes and 3 s for reads.
      return builder.connectTimeout(4L, unit).writeTimeout(2L, unit).readTimeout(3L, unit).build();
   }
}
