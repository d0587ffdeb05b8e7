/*
 * Load-error policy for the mainland channel. While the player is still starting it gives up
 * after one retry, so the caller can move to the backup URL quickly; afterwards it allows
 * retryCount retries. Delays come from ErrorClassifier like LoadErrorRetryPolicy.
 */
package app.playback.decoder;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RetryPolicy extends DefaultLoadErrorHandlingPolicy {
    public final int retryCount;
    public final Function0<Boolean> isStartup;

    public RetryPolicy(int retryCount, Function0<Boolean> isStartup) {
        super(retryCount);
        this.retryCount = retryCount;
        this.isStartup = isStartup;
    }

    // Mask bit 1 replaces retryCount with the default of 5.
    public RetryPolicy(int retryCount, Function0<Boolean> isStartup, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 5 : retryCount, isStartup);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return isStartup.invoke() ? Math.min(1, retryCount) : retryCount;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        return ErrorClassifier.getRetryDelayMs(loadErrorInfo.exception, loadErrorInfo.errorCount, getMinimumLoadableRetryCount(0));
    }
}
