/*
 * Bundles a show with its episode list and its related list as one immutable value, compared,
 * hashed and printed by all three fields. None of the three may be null, so an empty list stands
 * for no episodes or nothing related. The list element types are not fixed here.
 */
package app.anime;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ShowDetail {
    public final List episodes;
    public final List related;
    public final Show show;

    public ShowDetail(Show show, List episodes, List related) {
        Intrinsics.checkNotNullParameter(show, "show");
        Intrinsics.checkNotNullParameter(episodes, "episodes");
        Intrinsics.checkNotNullParameter(related, "related");
        this.show = show;
        this.episodes = episodes;
        this.related = related;
    }

    public final List getEpisodes() {
        return this.episodes;
    }

    public final List getRelated() {
        return this.related;
    }

    public final Show getShow() {
        return this.show;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShowDetail)) {
            return false;
        }
        ShowDetail showDetail = (ShowDetail) other;
        // Shows are compared with Show.equals, so every show field must match, and both lists must
        // match in order.
        if (!Intrinsics.areEqual(this.show, showDetail.show) || !Intrinsics.areEqual(this.episodes, showDetail.episodes) || !Intrinsics.areEqual(this.related, showDetail.related)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return (((this.show.hashCode() * 31) + this.episodes.hashCode()) * 31) + this.related.hashCode();
    }

    public String toString() {
        Show show = this.show;
        List episodes = this.episodes;
        List related = this.related;
        return "ShowDetail(show=" + show + ", episodes=" + episodes + ", related=" + related + ")";
    }
}
