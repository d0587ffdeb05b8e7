/*
 * Models one show as an immutable value, built from an API JSON object by Factory.fromJson and
 * changed only by making copies. copy takes every field, while copyWithDefaults lets a caller pass
 * only some fields and take the rest from an existing show. fromJson merges the top-level badge
 * and channel fields into a copy of the metadata, so those values are all found in one object.
 */
package app.anime;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONException;
import org.json.JSONObject;

public final class Show {
    public static final Factory Companion = new Factory(null);
    public static final int SIZE = 8;
    public final String coverUrl;
    public final int episodeCount;
    public final boolean finished;
    public final JSONObject metadata;
    public final String playEpisodeId;
    public final String showId;
    public final String summary;
    public final String title;

    // Bits of mask select which fields keep the show's current value.
    public static final Show copyWithDefaults(Show show, String id, String title, String summary, String cover, int episodeCount, boolean finished, JSONObject metadata, String playEpisode, int mask, Object marker) {
        // Example: mask 18 (2 | 16) keeps the show's title and episode count and takes id,
        // summary, cover, finished, metadata and play episode from the arguments. Mask 255 returns
        // a copy equal to show.
        if ((mask & 1) != 0) {
            id = show.showId;
        }
        if ((mask & 2) != 0) {
            title = show.title;
        }
        if ((mask & 4) != 0) {
            summary = show.summary;
        }
        if ((mask & 8) != 0) {
            cover = show.coverUrl;
        }
        if ((mask & 16) != 0) {
            episodeCount = show.episodeCount;
        }
        if ((mask & 32) != 0) {
            finished = show.finished;
        }
        if ((mask & 64) != 0) {
            metadata = show.metadata;
        }
        if ((mask & 128) != 0) {
            playEpisode = show.playEpisodeId;
        }
        // The result still goes through copy, so any null argument whose bit is clear is rejected.
        return show.copy(id, title, summary, cover, episodeCount, finished, metadata, playEpisode);
    }

    /**
     * Rejects null for every reference field. episodeCount and finished are primitives and need no
     * check.
     */
    public final Show copy(String id, String title, String summary, String cover, int episodeCount, boolean finished, JSONObject metadata, String playEpisode) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(summary, "summary");
        Intrinsics.checkNotNullParameter(cover, "cover");
        Intrinsics.checkNotNullParameter(metadata, "metadata");
        Intrinsics.checkNotNullParameter(playEpisode, "playEpisode");
        return new Show(id, title, summary, cover, episodeCount, finished, metadata, playEpisode);
    }

    public final String getCoverUrl() {
        return this.coverUrl;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final String getShowId() {
        return this.showId;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Show)) {
            return false;
        }
        Show show = (Show) other;
        // All eight fields take part, so two shows with the same id but different titles are not
        // equal.
        if (!Intrinsics.areEqual(this.showId, show.showId) || !Intrinsics.areEqual(this.title, show.title) || !Intrinsics.areEqual(this.summary, show.summary) || !Intrinsics.areEqual(this.coverUrl, show.coverUrl) || this.episodeCount != show.episodeCount || this.finished != show.finished || !Intrinsics.areEqual(this.metadata, show.metadata) || !Intrinsics.areEqual(this.playEpisodeId, show.playEpisodeId)) {
            return false;
        }
        return true;
    }

    public final JSONObject getMetadata() {
        return this.metadata;
    }

    public final String getPlayEpisodeId() {
        return this.playEpisodeId;
    }

    public final String getSummary() {
        return this.summary;
    }

    public int hashCode() {
        // Combines the eight fields in declaration order with a factor of 31, matching the fields
        // that equals compares.
        return (((((((((((((this.showId.hashCode() * 31) + this.title.hashCode()) * 31) + this.summary.hashCode()) * 31) + this.coverUrl.hashCode()) * 31) + Integer.hashCode(this.episodeCount)) * 31) + Boolean.hashCode(this.finished)) * 31) + this.metadata.hashCode()) * 31) + this.playEpisodeId.hashCode();
    }

    public final String getTitle() {
        return this.title;
    }

    public final int getEpisodeCount() {
        return this.episodeCount;
    }

    public String toString() {
        String id = this.showId;
        String title = this.title;
        String summary = this.summary;
        String cover = this.coverUrl;
        int total = this.episodeCount;
        boolean finished = this.finished;
        JSONObject metadata = this.metadata;
        String playEpisode = this.playEpisodeId;
        // The labels differ from the field names: coverUrl prints as cover, episodeCount as total
        // and playEpisodeId as playEpisode.
        return "Show(id=" + id + ", title=" + title + ", summary=" + summary + ", cover=" + cover + ", total=" + total + ", finished=" + finished + ", metadata=" + metadata + ", playEpisode=" + playEpisode + ")";
    }

    public Show(String id, String title, String summary, String cover, int episodeCount, boolean finished, JSONObject metadata, String playEpisode) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(summary, "summary");
        Intrinsics.checkNotNullParameter(cover, "cover");
        Intrinsics.checkNotNullParameter(metadata, "metadata");
        Intrinsics.checkNotNullParameter(playEpisode, "playEpisode");
        this.showId = id;
        this.title = title;
        this.summary = summary;
        this.coverUrl = cover;
        this.episodeCount = episodeCount;
        this.finished = finished;
        this.metadata = metadata;
        this.playEpisodeId = playEpisode;
    }

    public static final class Factory {
        public Factory() {
        }

        public static Show fromJsonWithDefaults(Factory factory, JSONObject json, JSONObject defaultMetadata, int mask, Object marker) throws JSONException {
            // Bit 2 drops the passed metadata, so fromJson falls back to the JSON's own metadata
            // object.
            if ((mask & 2) != 0) {
                defaultMetadata = null;
            }
            return factory.fromJson(json, defaultMetadata);
        }

        public final Show fromJson(JSONObject json, JSONObject defaultMetadata) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            // id is the only required key, and getString throws JSONException when it is missing.
            // The other fields default to an empty string, 0 or false.
            String id = json.getString("id");
            Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
            String title = json.optString("title");
            Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
            String summary = json.optString("summary");
            Intrinsics.checkNotNullExpressionValue(summary, "optString(...)");
            String cover = json.optString("cover_url");
            Intrinsics.checkNotNullExpressionValue(cover, "optString(...)");
            int episodeCount = json.optInt("episode_count");
            boolean finished = json.optBoolean("finished");
            // Precedence is the passed default first, then the JSON's metadata object, then a new
            // empty object.
            if (defaultMetadata == null) {
                defaultMetadata = json.optJSONObject("metadata");
                if (defaultMetadata == null) {
                    defaultMetadata = new JSONObject();
                }
            }
            // Copies the metadata so top-level badges and channel fields can be merged in.
            JSONObject metadata = new JSONObject(defaultMetadata.toString());
            if (json.has("badges")) {
                // When badges is present but is not an array, optJSONArray yields null and put
                // removes any badges key from the copied metadata.
                metadata.put("badges", json.optJSONArray("badges"));
            }
            for (String key : CollectionsKt.listOf("channel_id", "channel_slug", "category")) {
                String value = json.optString(key);
                Intrinsics.checkNotNull(value);
                // Blank values and the text null are skipped, so a JSON null or a string of spaces
                // never overwrites metadata. For example, category "null" leaves any existing
                // category in place.
                String present = StringsKt.isBlank(value) ? null : value;
                if (present != null && !Intrinsics.areEqual(present, "null")) {
                    metadata.put(key, present);
                }
            }
            Unit unit = Unit.INSTANCE;
            // An absent play_episode_id becomes an empty string.
            String playEpisode = json.optString("play_episode_id");
            Intrinsics.checkNotNullExpressionValue(playEpisode, "optString(...)");
            return new Show(id, title, summary, cover, episodeCount, finished, metadata, playEpisode);
        }

        public Factory(DefaultConstructorMarker defaultMarker) {
            this();
        }
    }
}
