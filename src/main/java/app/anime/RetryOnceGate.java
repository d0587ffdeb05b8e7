/*
 * One-shot gate: the first failure with zero bytes written returns true and sets used, and every
 * later call returns false.
 */
package app.anime;

import kotlin.jvm.internal.Intrinsics;

/**
 * 仅对尚未写入任何字节的失败放行一次重试。
 */
public final class RetryOnceGate {
    public boolean used;

    public final boolean shouldRetryOnce(CacheSupport.CacheWriteException failure) {
        Intrinsics.checkNotNullParameter(failure, "failure");
        if (this.used || failure.getBytesWritten() != 0) {
            return false;
        }
        this.used = true;
        return true;
    }
}
