/*
 * Function adapter that lets the resolver read cache state through the bound store's
 * readStateChecked. Reads are therefore validated, and they fail on relay stores.
 */
package app.anime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CacheStateReader extends FunctionReferenceImpl implements Function0 {
    public CacheStateReader(Object obj) {
        super(0, obj, DiscoveryCacheStore.class, "readForBinaryResolution", "readForBinaryResolution()Lcom/eldetor/app/network/DiscoveryCacheState;", 0);
    }

    @Override
    public final EndpointConfig invoke() {
        return ((DiscoveryCacheStore) this.receiver).readStateChecked();
    }
}
