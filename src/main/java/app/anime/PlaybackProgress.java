/*
 * Immutable record of the playback position, in milliseconds, reached in one episode and the time
 * it was saved, compared by value.
 */
package app.anime;

import kotlin.jvm.internal.Intrinsics;

public final class PlaybackProgress {
    private final String episodeId;
    private final long positionMs;
    private final long updatedAtMs;

    public PlaybackProgress(String episodeId, long positionMs, long updatedAtMs) {
        this.episodeId = episodeId;
        this.positionMs = positionMs;
        this.updatedAtMs = updatedAtMs;
    }

    public final String getEpisodeId() {
        return episodeId;
    }

    public final long getPositionMs() {
        return positionMs;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaybackProgress)) {
            return false;
        }
        PlaybackProgress playbackProgress = (PlaybackProgress) obj;
        // All three fields take part, so two records with the same episode and position but a
        // different updatedAtMs are unequal.
        if (!Intrinsics.areEqual(this.episodeId, playbackProgress.episodeId)) {
            return false;
        }
        if (this.positionMs != playbackProgress.positionMs) {
            return false;
        }
        return this.updatedAtMs == playbackProgress.updatedAtMs;
    }

    @Override
    public int hashCode() {
        // Mixes the three fields in the order equals() compares them, multiplying by 31 between
        // each, so equal records hash alike.
        return (((this.episodeId.hashCode() * 31) + Long.hashCode(this.positionMs)) * 31) + Long.hashCode(this.updatedAtMs);
    }

    @Override
    public String toString() {
        return "AnimeProgress(episodeId=" + this.episodeId + ", positionMs=" + this.positionMs + ", updatedAtMs=" + this.updatedAtMs + ")";
    }
}
