/*
 * Function adapter given to decode. It computes HMAC-SHA256 over bytes through CacheKeys.hmac with
 * the shared keystore key.
 */
package app.anime;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class MacForRead extends FunctionReferenceImpl implements Function1 {
    public MacForRead(Object obj) {
        super(1, obj, DiscoveryCacheStore.CacheKeys.class, "mac", "mac([B)[B", 0);
    }

    @Override
    public Object invoke(Object obj) {
        return mac((byte[]) obj);
    }

    /**
     * Null input is rejected, and key or MAC failures propagate unchanged.
     */
    public final byte[] mac(byte[] bArr) {
        Intrinsics.checkNotNullParameter(bArr, "p0");
        return DiscoveryCacheStore.CacheKeys.hmac((DiscoveryCacheStore.CacheKeys) this.receiver, bArr);
    }
}
