/*
 * Immutable record of one episode: its id, episode number, title, and VIP and availability flags,
 * with field-wise equality and hashing. EpisodeGrouper sorts and labels groups by number, while
 * indexOfEpisode matches on id, so number drives ordering and id drives lookup.
 */
package app.tv;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EpisodeItem {
    public final boolean available;

    public final String id;

    public final boolean isVip;
    /**
     * Drives both the sort order and the group range labels; nothing here checks that numbers are
     * unique or positive.
     */
    public final int number;

    public final String title;

    public EpisodeItem(String id, int number, String title, boolean isVip, boolean available) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        this.id = id;
        this.number = number;
        this.title = title;
        this.isVip = isVip;
        this.available = available;
    }

    public final boolean isAvailable() {
        return this.available;
    }

    public final String getId() {
        return this.id;
    }

    public final int getNumber() {
        return this.number;
    }

    public final boolean isVip() {
        return this.isVip;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EpisodeItem)) {
            return false;
        }
        EpisodeItem episodeItem = (EpisodeItem) obj;
        if (!Intrinsics.areEqual(this.id, episodeItem.id)) {
            return false;
        }
        if (this.number != episodeItem.number) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, episodeItem.title)) {
            return false;
        }
        if (this.isVip != episodeItem.isVip) {
            return false;
        }
        return this.available == episodeItem.available;
    }

    @Override
    public int hashCode() {
        return (((((((this.id.hashCode() * 31) + this.number) * 31) + this.title.hashCode()) * 31) + Boolean.hashCode(this.isVip)) * 31) + Boolean.hashCode(this.available);
    }

    @Override
    public String toString() {
        String id = this.id;
        int number = this.number;
        String title = this.title;
        boolean isVip = this.isVip;
        boolean available = this.available;
        return "TvEpisodeItem(id=" + id + ", number=" + number + ", title=" + title + ", isVip=" + isVip + ", available=" + available + ")";
    }

    /**
     * Default-argument constructor: only bits 8 and 16 matter, setting isVip to false and
     * available to true. id, number and title always come from the arguments, so, for example,
     * mask 24 makes an available episode that is not VIP.
     */
    public EpisodeItem(String id, int number, String title, boolean isVip, boolean available, int mask, DefaultConstructorMarker marker) {
        this(id, number, title, (mask & 8) != 0 ? false : isVip, (mask & 16) != 0 ? true : available);
    }
}
