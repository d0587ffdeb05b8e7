/*
 * Immutable pair of an enabled flag and a non-null notice text, with value equality over both
 * fields. NoticeConfigParser builds one per edition section.
 */
package app.anime;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EditionAvailability {
    public final boolean enabled;
    public final String notice;

    public EditionAvailability(boolean enabled, String notice) {
        Intrinsics.checkNotNullParameter(notice, "notice");
        this.enabled = enabled;
        this.notice = notice;
    }

    /**
     * Mask bit 1 defaults enabled to true and bit 2 defaults notice to the empty string.
     * parseNotice passes mask 2, keeping its own enabled value with an empty notice.
     */
    public EditionAvailability(boolean z, String str, int i, DefaultConstructorMarker defaultMarker) {
        this((i & 1) != 0 ? true : z, (i & 2) != 0 ? "" : str);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EditionAvailability)) {
            return false;
        }
        EditionAvailability editionAvailability = (EditionAvailability) other;
        if (this.enabled != editionAvailability.enabled) {
            return false;
        }
        if (!Intrinsics.areEqual(this.notice, editionAvailability.notice)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same two fields that equals compares, enabled first.
     */
    public int hashCode() {
        return (Boolean.hashCode(this.enabled) * 31) + this.notice.hashCode();
    }

    public String toString() {
        return "EditionAvailability(enabled=" + this.enabled + ", notice=" + this.notice + ")";
    }
}
