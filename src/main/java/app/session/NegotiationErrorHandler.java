/*
 * Decides, inside sendRequest's retry runner, whether a failed send should be retried, and resets
 * session state so the retry renegotiates. The shared flag, created per sendRequest call, limits
 * the auth-driven renegotiation to once per call.
 */
package app.session;

import app.anime.ServiceException;

import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class NegotiationErrorHandler extends Lambda implements Function1 {
    public final Ref.BooleanRef renegotiated;
    public final SessionClient client;
    public final String method;

    public NegotiationErrorHandler(Ref.BooleanRef renegotiated, SessionClient client, String method) {
        super(1);
        this.renegotiated = renegotiated;
        this.client = client;
        this.method = method;
    }

    /**
     * Returns true to retry. Any exception that is neither a first-time auth rejection nor a
     * recoverable GET is left to RegionAccessHelper.isRetryableGet.
     */
    public final Boolean shouldRetry(Exception e) {
        boolean isStatusError = e instanceof ServiceException;
        boolean retry = true;
        if (isStatusError) {
            ServiceException statusError = (ServiceException) e;
            Ref.BooleanRef flag;
            // Renegotiate the session once per call on auth or upgrade rejections
            if ((statusError.getCode() == 401 || statusError.getCode() == 426 && statusError.isRetryable())
                    && !(flag = renegotiated).element) {
                // Setting the flag first means a second 401 in the same call skips this branch.
                // Zeroing expiry and transform makes the retried send renegotiate from scratch.
                flag.element = true;
                SessionClient.access$setSessionExpiry$p(client, 0L);
                SessionClient.access$setTransform$p(client, null);
                return retry;
            }
        }
        // A recoverable error on a GET re-resolves the endpoint policy and forces renegotiation.
        // It always retries, since retry is still true here.
        if (Objects.equals(method, "GET") && RegionAccessHelper.isSessionRecoverable(e)) {
            SessionClient.access$getResolver$p(client).resolveWithPolicy$tv_release();
            SessionClient.access$setSessionExpiry$p(client, 0L);
        } else {
            retry = RegionAccessHelper.isRetryableGet(method, e);
        }
        return retry;
    }

    @Override
    public Object invoke(Object e) {
        return shouldRetry((Exception) e);
    }
}
