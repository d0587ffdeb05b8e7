/*
 * Immutable set of filter options: genre, area, year and channel lists, a customized flag, and a
 * per-category map. Equality, hashing and text form cover all six fields.
 */
package app.anime;

import java.util.List;
import java.util.Map;

public final class AnimeFilters {

    public final List genres;

    public final List areas;

    public final List years;

    public final List channels;

    public final boolean customized;

    public final Map byCategory;



    /**
     * All lists and the map are passed to kotlin.jvm.internal.Intrinsics.checkNotNullParameter and then stored by reference, so later changes
     * made through the caller's collections show through.
     */
    public AnimeFilters(List genres, List areas, List years, List channels, boolean customized, Map byCategory) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(genres, "genres");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(areas, "areas");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(years, "years");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(channels, "channels");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(byCategory, "byCategory");

        this.genres = genres;
        this.areas = areas;
        this.years = years;
        this.channels = channels;
        this.customized = customized;
        this.byCategory = byCategory;

    }

    public final List getGenres() {

        return this.genres;

    }

    public final List getAreas() {

        return this.areas;

    }

    public final List getYears() {

        return this.years;

    }

    public final List getChannels() {

        return this.channels;

    }

    public final Map getByCategory() {

        return this.byCategory;

    }

    @Override
    public String toString() {

        List genres = this.genres;

        List areas = this.areas;

        List years = this.years;

        List channels = this.channels;

        boolean customized = this.customized;

        Map byCategory = this.byCategory;

        StringBuilder sb = new StringBuilder("AnimeFilters(genres=");

        sb.append(genres);
        sb.append(", areas=");
        sb.append(areas);
        sb.append(", years=");
        sb.append(years);
        sb.append(", channels=");
        sb.append(channels);
        sb.append(", customized=");
        sb.append(customized);
        sb.append(", byCategory=");

        sb.append(byCategory);

        sb.append(")");

        return sb.toString();

    }

    @Override
    public int hashCode() {

        // Folds the six fields with the factor 31 in constructor order. The customized flag goes
        // in through Boolean.hashCode, so two filter sets with equal lists still hash apart when
        // only that flag differs.
        return (((((((((this.genres.hashCode() * 31) + this.areas.hashCode()) * 31) + this.years.hashCode()) * 31) + this.channels.hashCode()) * 31) + Boolean.hashCode(this.customized)) * 31) + getByCategory().hashCode();

    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof AnimeFilters)) {

            return false;

        }

        AnimeFilters other2 = (AnimeFilters) other;

        // The collections are compared through their getters, and the flag directly. The order is
        // genres, areas, years, channels, customized and byCategory, the same as in hashCode.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(getGenres(), other2.getGenres())) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(getAreas(), other2.getAreas())) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(getYears(), other2.getYears())) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(getChannels(), other2.getChannels())) {

            return false;

        }

        if (this.customized != other2.customized) {

            return false;

        }

        // The map counts as equal under its own equals, so for standard maps the entry order does
        // not matter.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(getByCategory(), other2.getByCategory())) {

            return false;

        }

        return true;

    }

}
