/*
 * Value describing one DoH endpoint: its URL, a list of addresses, a tier number and a wire flag.
 * Equality and hashing use all four fields, and a second constructor fills tier and wire with
 * defaults.
 */
package app.anime;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * DoH 服务提供方：地址、备用 IP、优先级层级以及是否使用 wire 格式。
 */
public final class DohProvider {
    public final List<String> addresses;
    /**
     * A plain int stored as given, with no range check here; the default is 0.
     */
    public final int tier;
    public final String url;
    /**
     * Reported by isWire; the default is false.
     */
    public final boolean wire;

    public DohProvider(String url, List<String> addresses, int tier, boolean wire) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(addresses, "addresses");
        this.url = url;
        this.addresses = addresses;
        this.tier = tier;
        this.wire = wire;
    }

    public final List<String> getAddresses() {
        return this.addresses;
    }

    public final int getTier() {
        return this.tier;
    }

    public final String getUrl() {
        return this.url;
    }

    public final boolean isWire() {
        return this.wire;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DohProvider)) {
            return false;
        }
        DohProvider dohProvider = (DohProvider) obj;
        return Intrinsics.areEqual(this.url, dohProvider.url) && Intrinsics.areEqual(this.addresses, dohProvider.addresses) && this.tier == dohProvider.tier && this.wire == dohProvider.wire;
    }

    public int hashCode() {
        // Standard 31-multiplier fold over url, addresses, tier and wire, consistent with equals.
        return ((this.url.hashCode() * 31 + this.addresses.hashCode()) * 31 + this.tier) * 31 + Boolean.hashCode(this.wire);
    }

    public String toString() {
        String str = this.url;
        List list = this.addresses;
        int tierValue = this.tier;
        boolean wireValue = this.wire;
        StringBuilder sb = new StringBuilder();
        sb.append("DohProvider(url=");
        sb.append(str);
        sb.append(", addresses=");
        sb.append(list);
        sb.append(", tier=");
        sb.append(tierValue);
        sb.append(", wire=");
        sb.append(wireValue);
        sb.append(")");
        return sb.toString();
    }

    // mask 中置位的参数取默认值：tier 为 0，wire 为 false
    public DohProvider(String url, List<String> addresses, int tier, boolean wire, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Only bits 4 and 8 are read. For example, mask 12 gives tier 0 and wire false whatever
        // was passed, while mask 4 keeps the passed wire. url and addresses are always used as
        // given.
        this(url, addresses, (mask & 4) != 0 ? 0 : tier, (mask & 8) != 0 ? false : wire);
    }
}
