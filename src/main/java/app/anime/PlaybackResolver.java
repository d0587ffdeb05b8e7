/*
 * Resolves an episode id into a validated playback JSON object. resolvePlayback checks the id and
 * can serve a downloaded copy from the offline library. Otherwise it hands a loader to the shared
 * FallbackLoader; the loader reuses a cached response for the session and episode, or requests a
 * ticket, then a play response, and possibly a client-side fetch. It then validates and caches the
 * result with its expiry. Each stage calls checkActive, so a cancelled caller stops with
 * CancellationException.
 */
package app.anime;

import android.content.Context;

import app.offline.NetworkStatus;
import app.offline.OfflineLibrary;
import app.anime.ServiceException;
import app.session.IsoDateTime;
import app.session.RegionAccessHelper;
import app.session.SessionClient;
import app.session.SessionManager;
import app.text.CopyText;

import com.eldetor.app.playback.VvdecNative;
import com.eldetor.app.security.guard.SecurityRuntime;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackResolver {
   public static final Companion Companion = new Companion();
   public static final FallbackLoader fallbackLoader;
   public final Context context;
   public final SessionClient client;
   public final ContentScope contentScope;
   public final Object lock;
   public final TimedLruCache cache;
   public final RemoteFetcher sessions;

   public static final void ensureActive(Function0<Boolean> active) {
      checkActive(active);
   }

   /**
    * The cancellation check used before every stage: when active returns false, it throws
    * CancellationException.
    */
   public static final void checkActive(Function0<Boolean> active) {
      if (!active.invoke()) {
         throw new CancellationException();
      }
   }

   public PlaybackResolver(Context context, SessionClient client, ContentScope contentScope) {
      this.context = context;
      this.client = client;
      this.contentScope = contentScope;
      this.lock = new Object();
      this.cache = new TimedLruCache(TimedLruCache.WallClock.INSTANCE);
      this.sessions = new RemoteFetcher(null, null, 3, null);
   }

   public final void clearCache() {
      synchronized (this.lock) {
         this.cache.clear();
      }
   }

   public final ContentScope getContentScope() {
      return this.contentScope;
   }

   public final void evict(String episode) {
      this.cache.remove(episode);
   }

   public final JSONObject resolvePlayback(
           String episode,
           String failedURL,
           boolean bypassCache,
           Function0<Boolean> active,
           boolean localFirst,
           boolean allowFallback,
           boolean offlineDownload) {
      // The id goes into request paths, so it must be 1 to 100 letters, digits, underscores or
      // hyphens: ep_01 passes, while ../x or an empty string throws.
      if (!new Regex("[A-Za-z0-9_-]{1,100}").matches(episode)) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      checkActive(active);
      // A refresh, or a reported broken URL, drops the cached entry up front so no later step can
      // return the stale response.
      if (bypassCache || failedURL.length() > 0) {
         this.cache.remove(episode);
      }

      if (localFirst) {
         JSONObject local = OfflineLibrary.Companion.forScope(this.context, this.contentScope).findPlayback(episode);
         if (local != null) {
            return local;
         }
      }

      // With localFirst and no network there is nothing left to try, so this fails fast; without
      // localFirst the network path runs even when offline.
      if (localFirst && !NetworkStatus.INSTANCE.isOnline(this.context)) {
         throw new PlaybackUnavailableException(CopyText.get("copy_6d98023025bc"));
      }

      // Fetched once per call; it serves as both the cache key and the session sent with every
      // request.
      String sessionKey = new SessionManager(this.context, this.client).getOrFetchGuestToken();
      Function0<JSONObject> load = () -> {
         try {
            JSONObject response;
            // Takes the resolver lock and then the client monitor, so resolutions through one
            // resolver run one at a time. Any other code that takes both must use this same order
            // to avoid deadlock.
            synchronized (this.lock) {
               synchronized (this.client) {
                  ensureActive(active);
                  SecurityRuntime.requireAllowed();
                  String cached;
                  // A cached response is only reused for a plain request.
                  if (!offlineDownload && !bypassCache && failedURL.length() == 0
                          && (cached = (String) this.cache.get(sessionKey, episode)) != null) {
                     response = new JSONObject(cached);
                  } else {
                     response = (JSONObject) ApiUtils.retryWhileActive(active, () -> {
                        Ref.ObjectRef<Function2<String, String, Unit>> holder = new Ref.ObjectRef<>();
                        // Recoverable region failures trigger client.recover and a retry;
                        // retryable failures and HTTP 401 are retried; anything else ends the
                        // inner retry.
                        Function1<Exception, Boolean> shouldRetry = failure -> {
                           boolean retry = true;
                           if (RegionAccessHelper.isSessionRecoverable(failure)) {
                              this.client.recover(active);
                           } else if (!RetryHelper.isRetryableError(failure)
                                   && (!(failure instanceof ServiceException) || ((ServiceException) failure).getCode() != 401)) {
                              retry = false;
                           }
                           return retry;
                        };
                        Function0<JSONObject> request = () -> {
                           try {
                              // Reset on every attempt so that a callback built for a failed
                              // attempt is never passed on.
                              holder.element = null;
                              // A fresh resolver for each attempt; its key fingerprint is sent
                              // with that attempt's ticket request.
                              PlaybackResolveClient resolver = new PlaybackResolveClient();
                              JSONArray capabilities = ApiUtils.buildFeatureList(this.contentScope.isInternational(), VvdecNative.AVAILABLE);
                              // Mirrors the cache bypass: the refresh capability is advertised
                              // only on a refresh or when failedURL is set.
                              if (bypassCache || failedURL.length() > 0) {
                                 capabilities.put("playback-source-refresh-v1");
                              }

                              JSONObject ticketRequest = new JSONObject().put("resolver_public_key", resolver.getKeyFingerprint()).put("capabilities", capabilities).put("offline_download", offlineDownload);
                              JSONObject ticket = this.client.sendWithRefresh("POST", this.contentScope.appendScope("/api/v1/episodes/" + episode + "/ticket"), ticketRequest, sessionKey, active);
                              checkActive(active);
                              // failed_url is always sent, as an empty string for a normal
                              // request.
                              JSONObject body = new JSONObject().put("ticket", ticket.getString("ticket")).put("failed_url", failedURL);
                              if (offlineDownload) {
                                 body.put("offline_download", true);
                              }

                              body.put("capabilities", capabilities);
                              JSONObject delegation = ticket.optJSONObject("delegation");
                              JSONObject playResponse;
                              // With a valid delegation, the delegated resolver is tried first and
                              // the server /play call is the fallback; otherwise /play is called
                              // directly.
                              if (ApiUtils.isValidResponse(delegation, bypassCache || failedURL.length() > 0)) {
                                 playResponse = (JSONObject) PlaybackResolveClient.Companion.runWithFallback(
                                         active,
                                         () -> resolver.fetchPlaybackResponse(delegation, active),
                                         () -> this.client.sendWithRefresh("POST", this.contentScope.appendScope("/api/v1/episodes/" + episode + "/play"), body, sessionKey, active));
                              } else {
                                 playResponse = this.client.sendWithRefresh("POST", this.contentScope.appendScope("/api/v1/episodes/" + episode + "/play"), body, sessionKey, active);
                              }

                              // Set whenever the ticket carried a delegation, even if /play
                              // answered, so the client-side fetch can call postDelegation with a
                              // generation and a reason.
                              if (delegation != null) {
                                 holder.element = (generation, reason) -> {
                                    resolver.postDelegation(delegation, episode, generation, reason, active);
                                    return Unit.INSTANCE;
                                 };
                              }

                              return playResponse;
                           } catch (Throwable failure) {
                              throw rethrowUnchecked(failure);
                           }
                        };
                        JSONObject result = (JSONObject) RetryHelper.retryWithBackoff$default(active, shouldRetry, null, request, 4, null);
                        // A result carrying client_request, or with media_transport set to
                        // client_upstream, is finished by the session fetcher using the callback,
                        // which may be null. Any other result is returned as it is.
                        return result.has("client_request") || "client_upstream".equals(result.optString("media_transport"))
                                ? this.sessions.fetchEpisode(result, episode, this.contentScope, VvdecNative.AVAILABLE, holder.element, active)
                                : result;
                     });
                     // Validation comes before caching, so a response that fails it is never
                     // stored.
                     PlaybackResponseValidator.Companion.validate(response);
                     long expiresAt;
                     try {
                        // A missing or unparsable expires_at becomes 0 instead of failing the
                        // whole resolution.
                        expiresAt = IsoDateTime.parseMillis(response.getString("expires_at"));
                     } catch (Throwable ignored) {
                        expiresAt = 0L;
                     }
                     // Stored on every network path, including refreshes and offline downloads.
                     this.cache.put(sessionKey, episode, response.toString(), expiresAt);
                  }
               }
            }
            return response;
         } catch (Throwable error) {
            throw rethrowUnchecked(error);
         }
      };
      // The loader runs through the shared FallbackLoader, together with allowFallback and active.
      return (JSONObject) fallbackLoader.resolve(allowFallback, active, load);
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      fallbackLoader = new FallbackLoader();
   }

   public static final class Companion {
      public Companion() {
      }
   }
}
