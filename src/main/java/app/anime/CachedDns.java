/*
 * Resolves host names, sending only the listed hosts through the secure resolver and every other
 * name to the system resolver. Lookups for listed hosts use a per-host answer cache and a per-host
 * retry deadline. Both are guarded by this object's monitor and shared with updateEndpoints.
 * updateEndpoints must run first to fill hosts; until then every non-literal name goes to system.
 * An accepted answer must be non-empty and made only of public addresses, and it is reported to
 * onResolved outside the lock.
 */
package app.anime;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CachedDns implements okhttp3.Dns {
    public final okhttp3.Dns secure;
    public final okhttp3.Dns system;
    /**
     * Answers keyed by host, with fetchedAt and validUntil in epoch seconds; only hosts in hosts
     * are kept.
     */
    public final Map<String, DohAddressAnswer> cache = new LinkedHashMap<>();
    public Set<String> hosts = kotlin.collections.SetsKt.emptySet();
    public String identity = "";
    /**
     * Epoch second before which a failed host is refused without a new query.
     */
    public final Map<String, Long> retryAfter = new LinkedHashMap<>();
    public kotlin.jvm.functions.Function2 onResolved = NoOpCallback.INSTANCE;

    public CachedDns(okhttp3.Dns secure, okhttp3.Dns system) {
        this.secure = secure;
        this.system = system;
    }

    public CachedDns(okhttp3.Dns secure, okhttp3.Dns system, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // When bit 2 of mask is set, okhttp3.Dns.SYSTEM replaces the given system resolver; marker is
        // ignored.
        this(secure, (mask & 2) != 0 ? okhttp3.Dns.SYSTEM : system);
    }

    @Override
    public List<InetAddress> lookup(String hostname) {
        try {
            DohResolver.Companion resolver = DohResolver.Companion;
            InetAddress literal = resolver.parseIpLiteral(hostname);
            if (literal != null) {
                // IP literals skip both resolvers and the cache.
                return kotlin.collections.CollectionsKt.listOf(literal);
            }
            boolean listed;
            synchronized (this) {
                listed = this.hosts.contains(hostname);
            }
            if (!listed) {
                return this.system.lookup(hostname);
            }
            DohAddressAnswer answer;
            kotlin.jvm.functions.Function2 callback;
            synchronized (this) {
                long now = System.currentTimeMillis() / 1000;
                DohAddressAnswer cached = this.cache.get(hostname);
                // An entry counts only while fetchedAt <= now < validUntil, so an entry stamped
                // later than the current clock is fetched again.
                if (cached != null && cached.getFetchedAt() <= now && cached.getValidUntil() > now) {
                    return cached.getAddresses();
                }
                Long retryAt = this.retryAfter.get(hostname);
                // Example: a failure at second 1000 stores 1030, so every lookup of that host
                // until then throws at once.
                if ((retryAt != null ? retryAt : 0L) > now) {
                    throw new UnknownHostException("API\u5730\u5740\u89e3\u6790\u6682\u4e0d\u53ef\u7528");
                }
                try {
                    okhttp3.Dns dns = this.secure;
                    // The query runs while the lock is held, so concurrent lookups of listed hosts
                    // wait for one another; an answer from a resolver that is not a DohResolver
                    // gets a 60-second lifetime.
                    answer = dns instanceof DohResolver ? ((DohResolver) dns).resolveHostname(hostname) : new DohAddressAnswer(this.secure.lookup(hostname), now, now + 60);
                    // Only non-empty answers made of public addresses are accepted.
                    boolean allPublic = false;
                    if (!answer.getAddresses().isEmpty()) {
                        allPublic = true;
                        for (InetAddress address : answer.getAddresses()) {
                            if (!resolver.isPublicAddress(address)) {
                                allPublic = false;
                                break;
                            }
                        }
                    }
                    if (!allPublic) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    this.cache.put(hostname, answer);
                    this.retryAfter.remove(hostname);
                    callback = this.onResolved;
                } catch (Exception exception) {
                    // Any failure, including a rejected address list, blocks new queries for this
                    // host for 30 seconds, and the original exception is kept as the cause.
                    this.retryAfter.put(hostname, now + 30);
                    UnknownHostException failure = new UnknownHostException("API\u5730\u5740\u89e3\u6790\u5931\u8d25");
                    failure.initCause(exception);
                    throw failure;
                }
            }
            // A failing callback must not affect the lookup result.
            try {
                callback.invoke(hostname, answer);
            } catch (Throwable ignored) {
            }
            return answer.getAddresses();
        } catch (Throwable throwable) {
            // Rethrows unchanged, letting the checked UnknownHostException leave a method that
            // does not declare it.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Holds the same monitor as lookups, so a lookup never sees a half-updated host set or cache.
     */
    public final synchronized void updateEndpoints(List<String> endpoints, Map<String, DohAddressAnswer> restored, boolean reset, String identity, kotlin.jvm.functions.Function2 onResolved) {
        // Compared before identity is overwritten; a changed identity clears all cached state the
        // same way reset does.
        boolean sameIdentity = Objects.equals(identity, this.identity);
        this.identity = identity;
        Collection<String> collection = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(endpoints, 10));
        for (String endpoint : endpoints) {
            // Each endpoint becomes a host key through okhttp3.HttpUrl.Companion.get(endpoint).host().
            collection.add(okhttp3.HttpUrl.Companion.get(endpoint).host());
        }
        this.hosts = kotlin.collections.CollectionsKt.toSet(collection);
        this.onResolved = onResolved;
        // Hosts dropped from the list lose their cache and retry entries even without a reset.
        this.cache.keySet().retainAll(this.hosts);
        this.retryAfter.keySet().retainAll(this.hosts);
        if (reset || !sameIdentity) {
            for (String host : this.hosts) {
                okhttp3.Dns dns = this.secure;
                DohResolver dohResolver = dns instanceof DohResolver ? (DohResolver) dns : null;
                if (dohResolver == null) continue;
                // Also evicts the secure resolver's own state for the host, so the next lookup
                // queries again.
                dohResolver.evict(host);
            }
            this.cache.clear();
            this.retryAfter.clear();
        }
        long now = System.currentTimeMillis() / 1000;
        // Restored answers pass the same address checks as fresh ones and must not have expired;
        // they are added after any clearing, so a reset keeps them.
        for (Map.Entry<String, DohAddressAnswer> entry : restored.entrySet()) {
            String host = entry.getKey();
            DohAddressAnswer answer = entry.getValue();
            if (!this.hosts.contains(host)) continue;
            if (answer.getValidUntil() <= now) continue;
            if (answer.getAddresses().isEmpty()) continue;
            DohResolver.Companion resolver = DohResolver.Companion;
            boolean allPublic = true;
            for (InetAddress address : answer.getAddresses()) {
                if (resolver.isPublicAddress(address)) continue;
                allPublic = false;
                break;
            }
            if (!allPublic) continue;
            this.cache.put(host, answer);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
