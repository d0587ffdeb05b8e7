/*
 * An IllegalStateException with a required non-null message; the null check runs after the
 * superclass constructor.
 */
package app.anime;

import kotlin.jvm.internal.Intrinsics;

/**
 * 缓存处于非法状态时抛出。
 */
public final class IllegalCacheStateException extends IllegalStateException {
    public IllegalCacheStateException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
