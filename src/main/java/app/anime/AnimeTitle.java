/*
 * Immutable value describing one title: its card, summary, episode list, favorite flag, playback
 * progress, counts, text metadata and tags. Instances change only by copying. copy builds a new
 * title from all fifteen values, and copyWithDefaults lets a caller pass only the changed ones
 * while the mask fills the rest from the source. equals, hashCode and toString cover every field
 * in declaration order, and reviewCount is the one reference that may be null.
 */
package app.anime;

import java.util.List;

public final class AnimeTitle {
    public final AnimeCard card;
    public final String summary;
    /**
     * Kept by reference; a copy made with bit 4 of the mask shares this same list with its source.
     */
    public final List episodes;
    /**
     * Part of equality, so toggling the flag through a copy yields an unequal title.
     */
    public final boolean favorite;
    /**
     * Required, and compared through its own equals.
     */
    public final PlaybackProgress progress;
    public final int episodeGroupSize;
    public final long favoriteCount;
    public final long commentCount;
    public final String alias;
    public final String language;
    public final String director;
    public final String actors;
    /**
     * Kept by reference like episodes.
     */
    public final List tags;
    /**
     * Held apart from the size of episodes; nothing here keeps the two in agreement.
     */
    public final int totalEpisodes;
    /**
     * The only reference field the constructor does not check, so it may be null; hashCode maps
     * null to 0.
     */
    public final Long reviewCount;

    /**
     * Every reference argument except reviewCount goes through kotlin.jvm.internal.Intrinsics.checkNotNullParameter together with its
     * parameter name.
     */
    public AnimeTitle(AnimeCard card, String summary, List episodes, boolean favorite, PlaybackProgress progress, int episodeGroupSize, long favoriteCount, long commentCount, String alias, String language, String director, String actors, List tags, int totalEpisodes, Long reviewCount) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(card, "card");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(summary, "summary");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(episodes, "episodes");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(progress, "progress");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(alias, "alias");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(language, "language");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(director, "director");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actors, "actors");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tags, "tags");
        this.card = card;
        this.summary = summary;
        this.episodes = episodes;
        this.favorite = favorite;
        this.progress = progress;
        this.episodeGroupSize = episodeGroupSize;
        this.favoriteCount = favoriteCount;
        this.commentCount = commentCount;
        this.alias = alias;
        this.language = language;
        this.director = director;
        this.actors = actors;
        this.tags = tags;
        this.totalEpisodes = totalEpisodes;
        this.reviewCount = reviewCount;
    }

    // Each set bit of mask keeps the source's value for the matching argument.
    public static AnimeTitle copyWithDefaults(AnimeTitle source, AnimeCard card, String summary, List episodes, boolean favorite, PlaybackProgress progress, int episodeGroupSize, long favoriteCount, long commentCount, String alias, String language, String director, String actors, List tags, int totalEpisodes, Long reviewCount, int mask, Object marker) {
        String resolvedSummary;
        // Bit values follow parameter order, from 1 for card to 16384 for reviewCount. For
        // example, mask 18 (2 + 16) keeps the source's summary and progress and takes every other
        // argument as passed.
        if ((mask & 1) != 0) {
            card = source.card;
        }

        if ((mask & 2) != 0) {
            resolvedSummary = source.summary;
        } else {
            resolvedSummary = summary;
        }

        if ((mask & 4) != 0) {
            episodes = source.episodes;
        }

        if ((mask & 8) != 0) {
            favorite = source.favorite;
        }

        if ((mask & 16) != 0) {
            progress = source.progress;
        }

        if ((mask & 32) != 0) {
            episodeGroupSize = source.episodeGroupSize;
        }

        if ((mask & 64) != 0) {
            favoriteCount = source.favoriteCount;
        }

        if ((mask & (int) 128) != 0) {
            commentCount = source.commentCount;
        }

        if ((mask & (int) 256) != 0) {
            alias = source.alias;
        }

        if ((mask & (int) 512) != 0) {
            language = source.language;
        }

        if ((mask & (int) 1024) != 0) {
            director = source.director;
        }

        if ((mask & (int) 2048) != 0) {
            actors = source.actors;
        }

        if ((mask & (int) 4096) != 0) {
            tags = source.tags;
        }

        if ((mask & (int) 8192) != 0) {
            totalEpisodes = source.totalEpisodes;
        }

        if ((mask & 16384) != 0) {
            reviewCount = source.reviewCount;
        }

        // Delegates to copy, so the resolved values face the same checks as the constructor.
        return source.copy(card, resolvedSummary, episodes, favorite, progress, episodeGroupSize, favoriteCount, commentCount, alias, language, director, actors, tags, totalEpisodes, reviewCount);
    }

    /**
     * Reads nothing from this instance, so every value has to be supplied; copyWithDefaults is the
     * form that fills gaps from an existing title.
     */
    public final AnimeTitle copy(AnimeCard card, String summary, List episodes, boolean favorite, PlaybackProgress progress, int episodeGroupSize, long favoriteCount, long commentCount, String alias, String language, String director, String actors, List tags, int totalEpisodes, Long reviewCount) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(card, "card");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(summary, "summary");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(episodes, "episodes");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(progress, "progress");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(alias, "alias");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(language, "language");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(director, "director");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actors, "actors");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tags, "tags");
        return new AnimeTitle(card, summary, episodes, favorite, progress, episodeGroupSize, favoriteCount, commentCount, alias, language, director, actors, tags, totalEpisodes, reviewCount);
    }

    public final AnimeCard getCard() {
        return this.card;
    }

    public final int getEpisodeGroupSize() {
        return this.episodeGroupSize;
    }

    public final List getEpisodes() {
        return this.episodes;
    }

    public final boolean getFavorite() {
        return this.favorite;
    }

    public final PlaybackProgress getProgress() {
        return this.progress;
    }

    public final String getSummary() {
        return this.summary;
    }

    @Override
    public boolean equals(Object other) {
        // Compares fields in declaration order and stops at the first difference: references go
        // through kotlin.jvm.internal.Intrinsics.areEqual and primitives through ==.
        if (this == other) {
            return true;
        } else if (!(other instanceof AnimeTitle)) {
            return false;
        } else {
            AnimeTitle title = (AnimeTitle) other;
            if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.card, (Object) title.card)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.summary, (Object) title.summary)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.episodes, (Object) title.episodes)) {
                return false;
            } else if (this.favorite != title.favorite) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.progress, (Object) title.progress)) {
                return false;
            } else if (this.episodeGroupSize != title.episodeGroupSize) {
                return false;
            } else if (this.favoriteCount != title.favoriteCount) {
                return false;
            } else if (this.commentCount != title.commentCount) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.alias, (Object) title.alias)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.language, (Object) title.language)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.director, (Object) title.director)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.actors, (Object) title.actors)) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual((Object) this.tags, (Object) title.tags)) {
                return false;
            } else if (this.totalEpisodes != title.totalEpisodes) {
                return false;
            } else {
                return kotlin.jvm.internal.Intrinsics.areEqual((Object) this.reviewCount, (Object) title.reviewCount);
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds every field in declaration order with the multiplier 31, keeping equal titles at
        // equal hashes.
        int result = this.card.hashCode();
        result = result * 31 + this.summary.hashCode();
        result = result * 31 + this.episodes.hashCode();
        // Boolean.hashCode adds 1231 for true and 1237 for false. Long.hashCode folds the high 32
        // bits into the low ones, so a count of 5 contributes 5.
        result = result * 31 + ((Boolean) this.favorite).hashCode();
        result = result * 31 + this.progress.hashCode();
        // The int fields episodeGroupSize and totalEpisodes each serve as their own hash.
        result = result * 31 + this.episodeGroupSize;
        result = result * 31 + ((Long) this.favoriteCount).hashCode();
        result = result * 31 + ((Long) this.commentCount).hashCode();
        result = result * 31 + this.alias.hashCode();
        result = result * 31 + this.language.hashCode();
        result = result * 31 + this.director.hashCode();
        result = result * 31 + this.actors.hashCode();
        result = result * 31 + this.tags.hashCode();
        result = result * 31 + this.totalEpisodes;
        Long reviewCount = this.reviewCount;
        return result * 31 + (reviewCount == null ? 0 : reviewCount.hashCode());
    }

    @Override
    public String toString() {
        // Appends every field in declaration order as AnimeTitle(card=..., ..., reviewCount=...);
        // a missing reviewCount prints as null.
        AnimeCard card = this.card;
        String summary = this.summary;
        List episodes = this.episodes;
        boolean favorite = this.favorite;
        PlaybackProgress progress = this.progress;
        int episodeGroupSize = this.episodeGroupSize;
        long favoriteCount = this.favoriteCount;
        long commentCount = this.commentCount;
        String alias = this.alias;
        String language = this.language;
        String director = this.director;
        String actors = this.actors;
        List tags = this.tags;
        int totalEpisodes = this.totalEpisodes;
        Long reviewCount = this.reviewCount;
        StringBuilder builder = new StringBuilder();
        builder.append("AnimeTitle(card=");
        builder.append(card);
        builder.append(", summary=");
        builder.append(summary);
        builder.append(", episodes=");
        builder.append(episodes);
        builder.append(", favorite=");
        builder.append(favorite);
        builder.append(", progress=");
        builder.append(progress);
        builder.append(", episodeGroupSize=");
        builder.append(episodeGroupSize);
        builder.append(", favoriteCount=");
        builder.append(favoriteCount);
        builder.append(", commentCount=");
        builder.append(commentCount);
        builder.append(", alias=");
        builder.append(alias);
        builder.append(", language=");
        builder.append(language);
        builder.append(", director=");
        builder.append(director);
        builder.append(", actors=");
        builder.append(actors);
        builder.append(", tags=");
        builder.append(tags);
        builder.append(", totalEpisodes=");
        builder.append(totalEpisodes);
        builder.append(", reviewCount=");
        builder.append(reviewCount);
        builder.append(")");
        return builder.toString();
    }
}
