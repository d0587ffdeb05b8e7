/*
 * Immutable record of one anime entry: identity, artwork, category, genres, airing schedule,
 * score, favourite flag and optional slide data. copy and copy$default build a new card with some
 * fields replaced rather than changing this one. equals, hashCode and toString cover all
 * twenty-two fields in declaration order. Only slideId and slideImageHash may be null: every other
 * reference argument goes through kotlin.jvm.internal.Intrinsics.checkNotNullParameter, and hashCode dereferences those fields without a null
 * check.
 */
package app.anime;

import java.util.List;

public final class AnimeCard {
    /**
     * id takes part in equals like every other field, so two cards with the same id but any other
     * difference are not equal.
     */
    public final String id;
    public final String title;
    public final String cover;
    public final String banner;
    /**
     * categoryId, updateDays, updateTime, updateAfter, scoreVotes, categoryName, rootCategoryId
     * and slideImageHash have no getter and are read through these public fields.
     */
    public final int categoryId;
    /**
     * genres and updateDays keep the List passed in; copies share the same instance, so mutating
     * it elsewhere changes every card built from it.
     */
    public final List genres;
    public final String area;
    /**
     * year is a plain int with no range check; zero or negative values are accepted.
     */
    public final int year;
    public final String remarks;
    /**
     * finished and episodeCount are stored as given; nothing here ties episodeCount to finished or
     * rejects negative counts.
     */
    public final boolean finished;
    public final int episodeCount;
    public final List updateDays;
    public final String updateTime;
    public final boolean updateAfter;
    public final double score;
    /**
     * scoreVotes is a long, so counts beyond the int range are kept exactly.
     */
    public final long scoreVotes;
    public final String categoryName;
    public final String summary;
    /**
     * favorite is part of equality, so toggling it through copy yields a card that is not equal to
     * the original.
     */
    public final boolean favorite;
    public final int rootCategoryId;
    /**
     * slideId and slideImageHash are the only fields allowed to be null; hashCode maps a null here
     * to 0.
     */
    public final Long slideId;
    public final String slideImageHash;

    /**
     * Every non-nullable reference argument goes through kotlin.jvm.internal.Intrinsics.checkNotNullParameter with its parameter name before
     * assignment; primitives and the two nullable trailing fields are stored unchecked.
     */
    public AnimeCard(String id, String title, String cover, String banner, int categoryId, List genres, String area, int year, String remarks, boolean finished, int episodeCount, List updateDays, String updateTime, boolean updateAfter, double score, long scoreVotes, String categoryName, String summary, boolean favorite, int rootCategoryId, Long slideId, String slideImageHash) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "title");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cover, "cover");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(banner, "banner");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(genres, "genres");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(area, "area");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(remarks, "remarks");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(updateDays, "updateDays");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(updateTime, "updateTime");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(categoryName, "categoryName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(summary, "summary");
        this.id = id;
        this.title = title;
        this.cover = cover;
        this.banner = banner;
        this.categoryId = categoryId;
        this.genres = genres;
        this.area = area;
        this.year = year;
        this.remarks = remarks;
        this.finished = finished;
        this.episodeCount = episodeCount;
        this.updateDays = updateDays;
        this.updateTime = updateTime;
        this.updateAfter = updateAfter;
        this.score = score;
        this.scoreVotes = scoreVotes;
        this.categoryName = categoryName;
        this.summary = summary;
        this.favorite = favorite;
        this.rootCategoryId = rootCategoryId;
        this.slideId = slideId;
        this.slideImageHash = slideImageHash;
    }

    // Each bit of mask selects the card's own value instead of the given argument.
    public static AnimeCard copy$default(AnimeCard card, String id, String title, String cover, String banner, int categoryId, List genres, String area, int year, String remarks, boolean finished, int episodeCount, List updateDays, String updateTime, boolean updateAfter, double score, long scoreVotes, String categoryName, String summary, boolean favorite, int rootCategoryId, Long slideId, String slideImageHash, int mask, Object marker) {
        // Bits follow parameter order, from 0x1 for id to 0x200000 for slideImageHash. Example: to
        // change only favorite, pass mask 0x3BFFFF, every bit except 0x40000, so the other
        // twenty-one values come from card.
        return card.copy((mask & 1) != 0 ? card.id : id, (mask & 2) != 0 ? card.title : title, (mask & 4) != 0 ? card.cover : cover,
                (mask & 8) != 0 ? card.banner : banner, (mask & 0x10) != 0 ? card.categoryId : categoryId, (mask & 0x20) != 0 ? card.genres : genres,
                (mask & 0x40) != 0 ? card.area : area, (mask & 0x80) != 0 ? card.year : year, (mask & 0x100) != 0 ? card.remarks : remarks,
                (mask & 0x200) != 0 ? card.finished : finished, (mask & 0x400) != 0 ? card.episodeCount : episodeCount, (mask & 0x800) != 0 ? card.updateDays : updateDays,
                (mask & 0x1000) != 0 ? card.updateTime : updateTime, (mask & 0x2000) != 0 ? card.updateAfter : updateAfter, (mask & 0x4000) != 0 ? card.score : score,
                (mask & 0x8000) != 0 ? card.scoreVotes : scoreVotes, (mask & 0x10000) != 0 ? card.categoryName : categoryName, (mask & 0x20000) != 0 ? card.summary : summary,
                (mask & 0x40000) != 0 ? card.favorite : favorite, (mask & 0x80000) != 0 ? card.rootCategoryId : rootCategoryId, (mask & 0x100000) != 0 ? card.slideId : slideId,
                (mask & 0x200000) != 0 ? card.slideImageHash : slideImageHash);
    }

    /**
     * Repeats the constructor's checks and returns a new card; the original is untouched and its
     * list fields are shared, not duplicated.
     */
    public final AnimeCard copy(String id, String title, String cover, String banner, int categoryId, List genres, String area, int year, String remarks, boolean finished, int episodeCount, List updateDays, String updateTime, boolean updateAfter, double score, long scoreVotes, String categoryName, String summary, boolean favorite, int rootCategoryId, Long slideId, String slideImageHash) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "title");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cover, "cover");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(banner, "banner");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(genres, "genres");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(area, "area");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(remarks, "remarks");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(updateDays, "updateDays");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(updateTime, "updateTime");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(categoryName, "categoryName");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(summary, "summary");
        // The checks above run again inside the constructor.
        return new AnimeCard(id, title, cover, banner, categoryId, genres, area, year, remarks, finished, episodeCount, updateDays, updateTime, updateAfter, score, scoreVotes, categoryName, summary, favorite, rootCategoryId, slideId, slideImageHash);
    }

    public final String getArea() {
        return this.area;
    }

    public final String getBanner() {
        return this.banner;
    }

    public final String getCover() {
        return this.cover;
    }

    public final int getEpisodeCount() {
        return this.episodeCount;
    }

    public final boolean isFavorite() {
        return this.favorite;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final List getGenres() {
        return this.genres;
    }

    public final String getId() {
        return this.id;
    }

    public final String getRemarks() {
        return this.remarks;
    }

    public final double getScore() {
        return this.score;
    }

    /**
     * Returns null when no slide id was given, so callers must check before unboxing.
     */
    public final Long getSlideId() {
        return this.slideId;
    }

    public final String getSummary() {
        return this.summary;
    }

    /**
     * Returns the title field.
     */
    public final String getTitleValue() {
        return this.title;
    }

    public final int getYear() {
        return this.year;
    }

    /**
     * Compares all twenty-two fields in declaration order and stops at the first difference;
     * reference fields go through kotlin.jvm.internal.Intrinsics.areEqual, primitives through ==.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AnimeCard)) {
            return false;
        }
        AnimeCard other = (AnimeCard)object;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.title, other.title)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.cover, other.cover)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.banner, other.banner)) {
            return false;
        }
        if (this.categoryId != other.categoryId) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.genres, other.genres)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.area, other.area)) {
            return false;
        }
        if (this.year != other.year) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.remarks, other.remarks)) {
            return false;
        }
        if (this.finished != other.finished) {
            return false;
        }
        if (this.episodeCount != other.episodeCount) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.updateDays, other.updateDays)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.updateTime, other.updateTime)) {
            return false;
        }
        if (this.updateAfter != other.updateAfter) {
            return false;
        }
        // Uses Double.compare rather than ==, so two NaN scores count as equal and 0.0 differs
        // from -0.0, matching Double.hashCode.
        if (Double.compare(this.score, other.score) != 0) {
            return false;
        }
        if (this.scoreVotes != other.scoreVotes) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.categoryName, other.categoryName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.summary, other.summary)) {
            return false;
        }
        if (this.favorite != other.favorite) {
            return false;
        }
        if (this.rootCategoryId != other.rootCategoryId) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.slideId, other.slideId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.slideImageHash, other.slideImageHash)) {
            return false;
        }
        return true;
    }

    /**
     * Folds each field with a multiplier of 31 over the same fields and order as equals; int
     * overflow wraps, which is harmless for hashing.
     */
    @Override
    public int hashCode() {
        int result = this.id.hashCode();
        result = result * 31 + this.title.hashCode();
        result = result * 31 + this.cover.hashCode();
        result = result * 31 + this.banner.hashCode();
        result = result * 31 + this.categoryId;
        result = result * 31 + this.genres.hashCode();
        result = result * 31 + this.area.hashCode();
        result = result * 31 + this.year;
        result = result * 31 + this.remarks.hashCode();
        // Booleans hash through Boolean.hashCode, giving 1231 for true and 1237 for false.
        result = result * 31 + Boolean.hashCode(this.finished);
        result = result * 31 + this.episodeCount;
        result = result * 31 + this.updateDays.hashCode();
        result = result * 31 + this.updateTime.hashCode();
        result = result * 31 + Boolean.hashCode(this.updateAfter);
        result = result * 31 + Double.hashCode(this.score);
        // Long.hashCode folds the high and low 32 bits of scoreVotes together.
        result = result * 31 + Long.hashCode(this.scoreVotes);
        result = result * 31 + this.categoryName.hashCode();
        result = result * 31 + this.summary.hashCode();
        result = result * 31 + Boolean.hashCode(this.favorite);
        result = result * 31 + this.rootCategoryId;
        Long slideId = this.slideId;
        // A null field contributes 0. Example: cards differing only in slideId null versus 0L both
        // add 0 here, yet equals still tells them apart.
        result = result * 31 + (slideId == null ? 0 : slideId.hashCode());
        String slideImageHash = this.slideImageHash;
        result = result * 31 + (slideImageHash == null ? 0 : slideImageHash.hashCode());
        return result;
    }

    /**
     * Lists every field in declaration order, including the full summary, so the output can be
     * long; list fields print through their own toString.
     */
    @Override
    public String toString() {
        String id = this.id;
        String title = this.title;
        String cover = this.cover;
        String banner = this.banner;
        int categoryId = this.categoryId;
        List genres = this.genres;
        String area = this.area;
        int year = this.year;
        String remarks = this.remarks;
        boolean finished = this.finished;
        int episodeCount = this.episodeCount;
        List updateDays = this.updateDays;
        String updateTime = this.updateTime;
        boolean updateAfter = this.updateAfter;
        double score = this.score;
        long scoreVotes = this.scoreVotes;
        String categoryName = this.categoryName;
        String summary = this.summary;
        boolean favorite = this.favorite;
        int rootCategoryId = this.rootCategoryId;
        Long slideId = this.slideId;
        String slideImageHash = this.slideImageHash;
        return "AnimeCard(id=" + id + ", title=" + title + ", cover=" + cover + ", banner=" + banner + ", categoryId=" + categoryId + ", genres=" + genres + ", area=" + area + ", year=" + year + ", remarks=" + remarks + ", finished=" + finished + ", episodeCount=" + episodeCount + ", updateDays=" + updateDays + ", updateTime=" + updateTime + ", updateAfter=" + updateAfter + ", score=" + score + ", scoreVotes=" + scoreVotes + ", categoryName=" + categoryName + ", summary=" + summary + ", favorite=" + favorite + ", rootCategoryId=" + rootCategoryId + ", slideId=" + slideId + ", slideImageHash=" + slideImageHash + ")";
    }
}
