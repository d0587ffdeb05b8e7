/*
 * Records which of three channel groups are available and answers whether any of them is, as an
 * immutable value with field-wise equality and hashing.
 */
package app.tv;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ChannelAvailability {

    public final boolean anime;

    public final boolean international;
    public final boolean mainland;

    /**
     * Parameter order is anime, mainland, international, which differs from the field declaration
     * order, so positional callers must follow this signature.
     */
    public ChannelAvailability(boolean anime, boolean mainland, boolean international) {
        this.anime = anime;
        this.mainland = mainland;
        this.international = international;
    }

    /**
     * False only when all three flags are false.
     */
    public final boolean isAnyAvailable() {
        return this.anime || this.mainland || this.international;
    }

    public final boolean getAnime() {
        return this.anime;
    }

    public final boolean getInternational() {
        return this.international;
    }

    public final boolean getMainland() {
        return this.mainland;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChannelAvailability)) {
            return false;
        }
        ChannelAvailability channelAvailability = (ChannelAvailability) obj;
        if (this.anime != channelAvailability.anime) {
            return false;
        }
        if (this.mainland != channelAvailability.mainland) {
            return false;
        }
        return this.international == channelAvailability.international;
    }

    @Override
    public int hashCode() {
        // Combines the flags in constructor order with the usual 31 multiplier, consistent with
        // equals.
        return (((Boolean.hashCode(this.anime) * 31) + Boolean.hashCode(this.mainland)) * 31) + Boolean.hashCode(this.international);
    }

    @Override
    public String toString() {
        boolean anime = this.anime;
        boolean mainland = this.mainland;
        boolean international = this.international;
        return "TvChannelAvailability(anime=" + anime + ", mainland=" + mainland + ", international=" + international + ")";
    }

    /**
     * Default-argument constructor: each set bit in mask replaces the matching argument with true
     * (1 anime, 2 mainland, 4 international). For example, mask 5 forces anime and international
     * to true, while mainland keeps the passed value.
     */
    public ChannelAvailability(boolean anime, boolean mainland, boolean international, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? true : anime, (mask & 2) != 0 ? true : mainland, (mask & 4) != 0 ? true : international);
    }
}
