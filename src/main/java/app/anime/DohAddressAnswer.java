/*
 * Immutable value carrying a DoH lookup result: the address list plus two timestamps. Equality is
 * by value over all three fields, so answers with equal lists and equal times compare equal.
 */
package app.anime;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * DoH 查询得到的地址列表及其获取时间与有效期。
 */
public final class DohAddressAnswer {
    public final List<java.net.InetAddress> addresses;
    /**
     * Time at which the answer was obtained. It is stored as given, and nothing here checks its
     * range or its order against validUntil.
     */
    public final long fetchedAt;
    public final long validUntil;

    public DohAddressAnswer(List<java.net.InetAddress> addresses, long fetchedAt, long validUntil) {
        Intrinsics.checkNotNullParameter(addresses, "addresses");
        this.addresses = addresses;
        this.fetchedAt = fetchedAt;
        this.validUntil = validUntil;
    }

    public final List<java.net.InetAddress> getAddresses() {
        return this.addresses;
    }

    public final long getFetchedAt() {
        return this.fetchedAt;
    }

    public final long getValidUntil() {
        return this.validUntil;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DohAddressAnswer)) {
            return false;
        }
        DohAddressAnswer dohAddressAnswer = (DohAddressAnswer) obj;
        // List equality is element-wise, so the order of addresses matters, and both timestamps
        // must match exactly.
        return Intrinsics.areEqual(this.addresses, dohAddressAnswer.addresses) && this.fetchedAt == dohAddressAnswer.fetchedAt && this.validUntil == dohAddressAnswer.validUntil;
    }

    public int hashCode() {
        return (this.addresses.hashCode() * 31 + Long.hashCode(this.fetchedAt)) * 31 + Long.hashCode(this.validUntil);
    }

    public String toString() {
        List list = this.addresses;
        long fetched = this.fetchedAt;
        long until = this.validUntil;
        StringBuilder sb = new StringBuilder();
        // The printed labels are fetched and until, which are shorter than the field names.
        sb.append("DohAddressAnswer(addresses=");
        sb.append(list);
        sb.append(", fetched=");
        sb.append(fetched);
        sb.append(", until=");
        sb.append(until);
        sb.append(")");
        return sb.toString();
    }
}
