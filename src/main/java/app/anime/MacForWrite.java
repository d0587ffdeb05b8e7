/*
 * Function adapter given to encode, producing the HMAC-SHA256 tag through CacheKeys.hmac with the
 * shared keystore key.
 */
package app.anime;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class MacForWrite extends FunctionReferenceImpl implements Function1 {
    public MacForWrite(Object obj) {
        super(1, obj, DiscoveryCacheStore.CacheKeys.class, "mac", "mac([B)[B", 0);
    }

    @Override
    public Object invoke(Object obj) {
        return mac((byte[]) obj);
    }

    /**
     * Behaves the same as MacForRead, so written tags match those checked on read.
     */
    public final byte[] mac(byte[] bArr) {
        Intrinsics.checkNotNullParameter(bArr, "p0");
        return DiscoveryCacheStore.CacheKeys.hmac((DiscoveryCacheStore.CacheKeys) this.receiver, bArr);
    }
}
