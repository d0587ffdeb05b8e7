/*
 * Cached result of an API address lookup, tagged with a digest and a fetch window. isValid accepts
 * it only when the digest matches, the window is current and bounded, and every address parses and
 * passes the resolver's allow check. Equality and hashing cover all four fields.
 */
package app.anime;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * 缓存的 API 地址解析结果：摘要、获取时间、有效期与地址列表。
 */
public final class CachedApiAddress {
    /**
     * Must equal the caller's expected digest exactly; an entry built for other inputs is
     * rejected.
     */
    public final String digest;
    public final long fetchedAt;
    public final List values;
    public final long validUntil;

    public CachedApiAddress(String digest, long fetchedAt, long validUntil, List values) {
        Intrinsics.checkNotNullParameter(digest, "digest");
        Intrinsics.checkNotNullParameter(values, "values");
        this.digest = digest;
        this.fetchedAt = fetchedAt;
        this.validUntil = validUntil;
        this.values = values;
    }

    public final String getDigest() {
        return this.digest;
    }

    public final long getFetchedAt() {
        return this.fetchedAt;
    }

    public final long getValidUntil() {
        return this.validUntil;
    }

    public final List getValues() {
        return this.values;
    }

    /**
     * 摘要一致、时间窗口合理（有效期不超过获取后 600 且不超过 maxUntil）、
     * 地址数为 1 到 16 个且每个地址都可解析并被允许时才有效。
     */
    public final boolean isValid(String expectedDigest, long maxUntil, long now) {
        boolean allValid;
        Intrinsics.checkNotNullParameter(expectedDigest, "expectedDigest");
        if (!Intrinsics.areEqual(this.digest, expectedDigest)) {
            return false;
        }
        long fetched = this.fetchedAt;
        // fetchedAt must be at least 1 and not after now; zero, a negative value or a future time
        // rejects the entry.
        if (1 <= fetched && fetched <= now) {
            long until = this.validUntil;
            // Worked case: fetched 1000, now 1300 and maxUntil 2000 allow validUntil from 1301 to
            // 1600. It must be after now, at most fetched plus 600 and at most maxUntil. A list
            // with fewer than 1 or more than 16 values is also rejected.
            if (until <= now || until > fetched + 600 || until > maxUntil || 1 > this.values.size() || this.values.size() >= 17) {
                return false;
            }
            allValid = true;
            if (!(this.values instanceof Collection) || !this.values.isEmpty()) {
                Iterator it = this.values.iterator();
                // Stops at the first value that fails to parse or is not allowed, so one bad entry
                // rejects the whole list.
                while (it.hasNext()) {
                    DohResolver.Companion companion = DohResolver.Companion;
                    InetAddress address = companion.parseIpLiteral((String) it.next());
                    if (!(address != null && companion.isPublicAddress(address))) {
                        allValid = false;
                        break;
                    }
                }
            }
            if (!allValid) {
                return false;
            }
            return true;
        }
        return false;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CachedApiAddress)) {
            return false;
        }
        CachedApiAddress cachedApiAddress = (CachedApiAddress) obj;
        // Lists compare element-wise, so the same addresses in a different order make the entries
        // unequal.
        return Intrinsics.areEqual(this.digest, cachedApiAddress.digest) && this.fetchedAt == cachedApiAddress.fetchedAt && this.validUntil == cachedApiAddress.validUntil && Intrinsics.areEqual(this.values, cachedApiAddress.values);
    }

    public int hashCode() {
        return ((this.digest.hashCode() * 31 + Long.hashCode(this.fetchedAt)) * 31 + Long.hashCode(this.validUntil)) * 31 + this.values.hashCode();
    }

    public String toString() {
        String str = this.digest;
        long fetched = this.fetchedAt;
        long until = this.validUntil;
        List list = this.values;
        StringBuilder sb = new StringBuilder();
        sb.append("CachedApiAddress(digest=");
        sb.append(str);
        sb.append(", fetched=");
        sb.append(fetched);
        sb.append(", until=");
        sb.append(until);
        sb.append(", values=");
        sb.append(list);
        sb.append(")");
        return sb.toString();
    }
}
