/*
 * Deferred lookup of the current digest. It queries TXT records for the owner's hosts through the
 * DohResolver, using the owner's key and the two timestamps captured when it was created.
 */
package app.anime;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ResolveDigestTask extends Lambda implements Function0 {
    public final DiscoveryResolver owner;
    public final DohResolver resolver;
    /**
     * Seconds since the epoch, taken by the caller at creation and not at invoke time.
     */
    public final long nowSeconds;
    public final long lastUpdate;

    public ResolveDigestTask(DohResolver dohResolver, DiscoveryResolver discoveryResolver, long j, long j2) {
        super(0);
        this.resolver = dohResolver;
        this.owner = discoveryResolver;
        this.nowSeconds = j;
        this.lastUpdate = j2;
    }

    @Override
    public final String invoke() {
        // Only the first record counts. It updates the owner's resolver before being returned.
        String str = (String) CollectionsKt.firstOrNull(this.resolver.resolveSorted(DiscoveryResolver.getHosts(this.owner), DiscoveryResolver.getKeyBytes(this.owner), this.nowSeconds, this.lastUpdate));
        if (str != null) {
            ResolverCore resolverCore = this.owner.resolver;
            if (resolverCore == null) {
                Intrinsics.throwUninitializedPropertyAccessException("resolver");
                resolverCore = null;
            }
            resolverCore.updateFromTxt(str);
            return str;
        }
        // An empty result throws ServerException instead of returning null.
        throw new ServerException();
    }
}
