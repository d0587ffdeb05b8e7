/*
 * Static helpers for building external requests, restricting a client to public hosts, and reading
 * Retry-After.
 */
package app.anime;

import kotlin.text.StringsKt;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;

public abstract class HttpHelpers {
   /**
    * Without useBrowser the request carries only the URL. With it, a fixed mobile browser
    * User-Agent is added.
    */
   public static final Request buildRequest(String address, URL url, boolean useBrowser) {
      Request.Builder builder = new Request.Builder().url(address);
      if (useBrowser) {
         builder.header("User-Agent", "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36");
         if ("https".equals(url.getProtocol())) {
            String host = url.getHost();
            if (!StringsKt.isBlank(host)) {
               // The Referer keeps only the scheme, the host and a trailing slash; the path, query
               // and port are dropped, and plain http URLs get no Referer.
               builder.header("Referer", url.getProtocol() + "://" + url.getHost() + "/");
            }
         }
      }

      return builder.build();
   }

   // Direct connection that refuses IP-literal targets outside public address space.
   public static final OkHttpClient withPublicHostsOnly(OkHttpClient base) {
      // Proxying is turned off and the base DNS is wrapped in ImageDns. The interceptor then
      // checks the host before each request goes out, and the network interceptor checks each
      // redirect target before it is followed.
      return base.newBuilder().proxy(Proxy.NO_PROXY).dns(new ImageDns(base.dns())).addInterceptor(chain -> {
         InetAddress literal = DohResolver.Companion.parseIpLiteral(chain.request().url().host());
         // The check applies only when the host parses as an IP literal; a literal outside public
         // space fails as UnknownHostException.
         if (literal != null && !DohResolver.Companion.isPublicAddress(literal)) {
            throw new UnknownHostException("Image target is not public");
         }
         return chain.proceed(chain.request());
      }).addNetworkInterceptor(chain -> {
         Response response = chain.proceed(chain.request());
         String location = response.isRedirect() ? response.header("Location") : null;
         HttpUrl target = location != null ? chain.request().url().resolve(location) : null;
         InetAddress redirectLiteral = target != null ? DohResolver.Companion.parseIpLiteral(target.host()) : null;
         if (redirectLiteral != null && !DohResolver.Companion.isPublicAddress(redirectLiteral)) {
            response.close();
            throw new UnknownHostException("Image target is not public");
         }
         return response;
      }).build();
   }

   // Retry-After in seconds, capped at one hour; 0 when missing or not positive.
   public static final long parseRetryAfter(String raw) {
      long seconds = 0L;
      if (raw != null) {
         // " 90 " trims to 90 and gives 90. "7200" is capped to 3600. "-5", "0" or an HTTP-date
         // that is not a number all give 0.
         String value = StringsKt.trim((CharSequence) raw).toString();
         Long parsed = StringsKt.toLongOrNull(value);
         if (parsed != null) {
            long longValue = parsed;
            if (longValue > 0L) {
               seconds = Math.min(longValue, 3600L);
            }
         }
      }

      return seconds;
   }
}
