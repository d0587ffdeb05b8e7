/*
 * Builds a resolver for discovery from a 32-byte key and one or two host names. It wires a
 * ResolverCore to a DiscoveryCacheStore for saved state, to a ConfigFetcher (the signed configuration fetch), and to
 * a DohResolver for TXT lookups. The constructor checks its inputs, builds each collaborator and
 * assigns the resolver, then launches a background refresh. Every public query forwards to that
 * resolver.
 */
package app.anime;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DiscoveryResolver {
    public final DiscoveryCacheStore store;
    /**
     * Holds its own copy of the caller's key, so later changes to the caller's array do not alter
     * it.
     */
    public final byte[] keyBytes;
    /**
     * Snapshot of the caller's list, always holding one or two names.
     */
    public final List hosts;
    public final ConfigFetcher signer;
    /**
     * Not final because the nested callbacks read it back through the outer instance. Each read
     * throws if it is still unset.
     */
    public ResolverCore resolver;

    public DiscoveryResolver(Context context, byte[] bArr, List list, DohResolver dohResolver) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(bArr, "key");
        Intrinsics.checkNotNullParameter(list, "names");
        Intrinsics.checkNotNullParameter(dohResolver, "doh");
        byte[] bArrCopyOf = Arrays.copyOf(bArr, bArr.length);
        Intrinsics.checkNotNullExpressionValue(bArrCopyOf, "copyOf(...)");
        // The key must be exactly 32 bytes. Any other length throws before anything else is built.
        if (bArrCopyOf.length != 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        this.keyBytes = bArrCopyOf;
        List listU0 = CollectionsKt.toList(list);
        int size = listU0.size();
        // Only one or two names pass. An empty list or three or more names fall through to the
        // throw below.
        if (1 <= size && size < 3) {
            this.hosts = listU0;
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            // Non-relay store, so it uses the discovery file and the discovery lock.
            DiscoveryCacheStore discoveryCacheStore = new DiscoveryCacheStore(applicationContext, false, 2, null);
            this.store = discoveryCacheStore;
            this.signer = new ConfigFetcher(null, null, null, 7, null);
            // These adapters expose the store's checked read and its write as plain functions for
            // the resolver.
            Function0 cacheStateReader = new CacheStateReader(discoveryCacheStore);
            Function1 cacheStateWriter = new CacheStateWriter(discoveryCacheStore);
            // Given the cached state, produces a pair of digest and signature for the resolver.
            final class ResolveFunction extends Lambda implements Function1 {
                public ResolveFunction() {
                    super(1);
                }

                public final Pair resolve(EndpointConfig cacheState) {
                    long jCurrentTimeMillis = System.currentTimeMillis() / 1000;
                    ResolverCore resolverCore = DiscoveryResolver.this.resolver;
                    if (resolverCore == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("resolver");
                        resolverCore = null;
                    }
                    // This update time feeds both the DoH query and the signer, so the two agree.
                    long jLastUpdateTime = resolverCore.lastUpdateTime(cacheState);
                    ResolverCore resolverCore2 = DiscoveryResolver.this.resolver;
                    if (resolverCore2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("resolver");
                        resolverCore2 = null;
                    }
                    // The task queries TXT records and pushes the result into the resolver before
                    // returning it.
                    String strResolveDigest = resolverCore2.resolveEndpoint(new ResolveDigestTask(dohResolver, DiscoveryResolver.this, jCurrentTimeMillis, jLastUpdateTime));
                    ConfigFetcher requestSigner = DiscoveryResolver.this.signer;
                    byte[] bArr = DiscoveryResolver.this.keyBytes;
                    // A second clock read stamps the signature. It can be later than the query
                    // time if the lookup took over a second.
                    long jCurrentTimeMillis2 = System.currentTimeMillis() / 1000;
                    // The cached token is only reused when it belongs to the same update time.
                    String token;
                    // For example, if the cache holds updatedAt 100 and token "abc" and the
                    // resolver reports 100, "abc" is signed. If it reports 120, the token is
                    // dropped.
                    if (cacheState == null || jLastUpdateTime != cacheState.getTransportHighestSequence() || (token = cacheState.getTransportSha256()) == null) {
                        token = "";
                    }
                    return TuplesKt.to(strResolveDigest, requestSigner.fetchConfig(strResolveDigest, bArr, jCurrentTimeMillis2, jLastUpdateTime, token));
                }

                @Override
                public Object invoke(Object obj) {
                    return resolve((EndpointConfig) obj);
                }
            }
            // Key, reader, writer and resolve callback are supplied, and the remaining arguments
            // take their defaults.
            this.resolver = new ResolverCore(this.keyBytes, cacheStateReader, cacheStateWriter, new ResolveFunction(), null, null, null, null, null, null, 1008, null);
            final class RefreshAction extends Lambda implements Function0 {
                public RefreshAction() {
                    super(0);
                }

                @Override
                public Unit invoke() {
                    refresh();
                    return Unit.INSTANCE;
                }

                public final void refresh() {
                    ResolverCore resolverCore = DiscoveryResolver.this.resolver;
                    if (resolverCore == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("resolver");
                        resolverCore = null;
                    }
                    // Mask 1 selects the default for the delay argument.
                    ResolverCore.refreshIfDue$default(resolverCore, 0L, 1, null);
                }
            }
            // Launched only after the resolver is assigned, so the refresh finds it set.
            BackgroundTasks.Companion.launch(new RefreshAction());
            return;
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * These static accessors give ResolveDigestTask the hosts and key of its owner.
     */
    public static final List getHosts(DiscoveryResolver discoveryResolver) {
        return discoveryResolver.hosts;
    }

    public static final ConfigFetcher getSigner(DiscoveryResolver discoveryResolver) {
        return discoveryResolver.signer;
    }

    public static final ResolverCore getResolver(DiscoveryResolver discoveryResolver) {
        return discoveryResolver.resolver;
    }

    public static final byte[] getKeyBytes(DiscoveryResolver discoveryResolver) {
        return discoveryResolver.keyBytes;
    }

    /**
     * Returns the address map the resolver produces for the given digest.
     */
    public final Map resolveDigest(String str) {
        Intrinsics.checkNotNullParameter(str, "digest");
        ResolverCore resolverCore = this.resolver;
        if (resolverCore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolver");
            resolverCore = null;
        }
        return resolverCore.resolveAddresses(str);
    }

    /**
     * Returns whatever selectEndpoint reports for this endpoint.
     */
    public final boolean isEndpointBlocked(String str) {
        Intrinsics.checkNotNullParameter(str, "endpoint");
        ResolverCore resolverCore = this.resolver;
        if (resolverCore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolver");
            resolverCore = null;
        }
        return resolverCore.selectEndpoint(str);
    }

    /**
     * Returns the resolver's current endpoint.
     */
    public final String getDigest() {
        ResolverCore resolverCore = this.resolver;
        if (resolverCore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolver");
            resolverCore = null;
        }
        return resolverCore.currentEndpoint();
    }

    /**
     * True when the resolver accepts this DoH answer for the host under the digest.
     */
    public final boolean verifyAnswer(String str, String str2, DohAddressAnswer dohAddressAnswer) {
        Intrinsics.checkNotNullParameter(str, "digest");
        Intrinsics.checkNotNullParameter(str2, "host");
        Intrinsics.checkNotNullParameter(dohAddressAnswer, "answer");
        ResolverCore resolverCore = this.resolver;
        if (resolverCore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolver");
            resolverCore = null;
        }
        return resolverCore.acceptHostAnswer(str, str2, dohAddressAnswer);
    }

    /**
     * Blocks inside awaitConfig, passing the flag through unchanged.
     */
    public final AcceptedDiscoveryConfig fetchState(boolean z) {
        ResolverCore resolverCore = this.resolver;
        if (resolverCore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resolver");
            resolverCore = null;
        }
        return resolverCore.awaitConfig(z);
    }
}
