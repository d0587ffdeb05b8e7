/*
 * Describes one page of episodes built by EpisodeGrouper: its position, the lowest and highest
 * episode numbers it spans, a display label and the episode items themselves. It is an immutable
 * holder with field-wise equality. The items list is stored by reference here, so later changes to
 * the passed list show through getItems.
 */
package app.tv;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class EpisodeGroup {
    /**
     * Zero-based position in the list returned by groupEpisodes; indexOfEpisode returns list
     * positions, which match this value for groups built there.
     */
    public final int index;

    public final List items;

    public final String label;
    /**
     * When built by EpisodeGrouper, startNumber is never above endNumber, because it stores the
     * min and max of the first and last items whatever the sort direction.
     */
    public final int startNumber;
    public final int endNumber;

    public EpisodeGroup(int index, int startNumber, int endNumber, String label, List items) {
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(items, "items");
        this.index = index;
        this.startNumber = startNumber;
        this.endNumber = endNumber;
        this.label = label;
        this.items = items;
    }

    public final int getIndex() {
        return this.index;
    }

    public final List getItems() {
        return this.items;
    }

    public final String getLabel() {
        return this.label;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EpisodeGroup)) {
            return false;
        }
        EpisodeGroup episodeGroup = (EpisodeGroup) obj;
        if (this.index != episodeGroup.index) {
            return false;
        }
        if (this.startNumber != episodeGroup.startNumber) {
            return false;
        }
        if (this.endNumber != episodeGroup.endNumber) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, episodeGroup.label)) {
            return false;
        }
        return Intrinsics.areEqual(this.items, episodeGroup.items);
    }

    @Override
    public int hashCode() {
        // Mixes all five fields with the 31 multiplier, including the items list's own hash, so
        // large groups cost more to hash.
        return (((((((this.index * 31) + this.startNumber) * 31) + this.endNumber) * 31) + this.label.hashCode()) * 31) + this.items.hashCode();
    }

    @Override
    public String toString() {
        int index = this.index;
        int startNumber = this.startNumber;
        int endNumber = this.endNumber;
        String label = this.label;
        List items = this.items;
        return "TvEpisodeGroup(index=" + index + ", startNumber=" + startNumber + ", endNumber=" + endNumber + ", label=" + label + ", items=" + items + ")";
    }
}
