/*
 * Immutable value holder for three filter lists: genres, areas and years. Equality, hashing and
 * string form are derived from all three lists in that fixed order. Element types are not
 * constrained here, so callers decide what each list contains.
 */
package app.anime;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class AnimeCategoryFilterOptions {
    public final List genres;
    public final List areas;
    public final List years;

    /**
     * Null lists are rejected up front. Empty lists are accepted, and the lists are stored by
     * reference.
     */
    public AnimeCategoryFilterOptions(List genres, List areas, List years) {
        Intrinsics.checkNotNullParameter(genres, "genres");
        Intrinsics.checkNotNullParameter(areas, "areas");
        Intrinsics.checkNotNullParameter(years, "years");
        this.genres = genres;
        this.areas = areas;
        this.years = years;
    }

    public final List getAreas() {
        return this.areas;
    }

    public final List getGenres() {
        return this.genres;
    }

    public final List getYears() {
        return this.years;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AnimeCategoryFilterOptions)) return false;
        AnimeCategoryFilterOptions animeCategoryFilterOptions = (AnimeCategoryFilterOptions) obj;
        if (!Intrinsics.areEqual(this.genres, animeCategoryFilterOptions.genres)) return false;
        if (!Intrinsics.areEqual(this.areas, animeCategoryFilterOptions.areas)) return false;
        return Intrinsics.areEqual(this.years, animeCategoryFilterOptions.years);
    }

    public int hashCode() {
        // Uses the usual multiply-by-31 fold over genres, then areas, then years. It agrees with
        // equals because both use exactly these three lists.
        return (((this.genres.hashCode() * 31) + this.areas.hashCode()) * 31) + this.years.hashCode();
    }

    public String toString() {
        List genres2 = this.genres;
        List areas2 = this.areas;
        List years2 = this.years;
        return "AnimeCategoryFilterOptions(genres=" + genres2 + ", areas=" + areas2 + ", years=" + years2 + ")";
    }
}
