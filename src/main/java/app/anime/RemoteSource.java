/*
 * One fetch call from URL, secret, timestamp, nonce and attempt count.
 */
package app.anime;

public interface RemoteSource {
    Object fetch(String url, String apiSecret, long timestamp, long nonce, int attempt, kotlin.coroutines.Continuation continuation);
}
