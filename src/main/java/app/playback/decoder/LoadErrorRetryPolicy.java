/*
 * Load-error policy that asks for a fixed minimum retry count for every data type and gets each
 * retry delay from ErrorClassifier, using the exception, the attempt count and this retry count.
 */
package app.playback.decoder;

import java.io.IOException;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LoadErrorRetryPolicy extends DefaultLoadErrorHandlingPolicy {
    public final int retryCount;

    /**
     * Default-argument constructor: when bit 1 of defaultsMask is set, the given retryCount is
     * replaced by 5, so (0, 1, null) gives 5 retries.
     */
    public LoadErrorRetryPolicy(int retryCount, int defaultsMask, DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? 5 : retryCount);
    }

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // dataType is ignored; every kind of load gets the same count.
        return this.retryCount;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
        Intrinsics.checkNotNullParameter(loadErrorInfo, "loadErrorInfo");
        IOException exception = loadErrorInfo.exception;
        Intrinsics.checkNotNullExpressionValue(exception, "exception");
        return ErrorClassifier.getRetryDelayMs(exception, loadErrorInfo.errorCount, this.retryCount);
    }

    public LoadErrorRetryPolicy(int retryCount) {
        // The count goes to the superclass and is also kept here for both overrides.
        super(retryCount);
        this.retryCount = retryCount;
    }
}
