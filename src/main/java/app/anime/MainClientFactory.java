/*
 * Builds the base OkHttpClient that every other shared client is derived from.
 */
package app.anime;

import app.session.ClientRuntimeConfig;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import java.util.concurrent.TimeUnit;

public final class MainClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
   public static final MainClientFactory INSTANCE = new MainClientFactory();

   public MainClientFactory() {
      super(0);
   }

   public final OkHttpClient invoke() {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      // The cached DNS is installed only when the runtime config has non-blank discovery names; otherwise
      // the client keeps OkHttp's system DNS.
      if (!StringsKt.isBlank(ClientRuntimeConfig.resolveConfig().getDiscoveryNames())) {
         builder.dns(ResourceFetcher.companion.getImageCache());
      }

      // Failed connections are not retried, and redirects are not followed, so a 3xx reply reaches
      // fetchBytes as a non-2xx status. Writes time out after 5 s and reads after 15 s.
      OkHttpClient.Builder configured = builder.retryOnConnectionFailure(false);
      TimeUnit unit = TimeUnit.SECONDS;
      return configured.writeTimeout(5L, unit).readTimeout(15L, unit).followRedirects(false).followSslRedirects(false).build();
   }
}
