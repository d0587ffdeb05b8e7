/*
 * Stateless helpers reached through the single shared instance: a polling deadline from an ISO
 * expiry time, a cache key string, the next playable episodes after the current one, and whether
 * to show the next-episode hint. The methods do not call one another. Each takes every input as a
 * parameter, including the current time, so a result depends only on its arguments and the methods
 * can be tested with fixed clocks.
 */
package app.tv;

import app.session.IsoDateTime;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Episode navigation: find next episodes and "next episode" overlay logic.
 */
public final class EpisodeNavigator {

    public static final EpisodeNavigator instance = new EpisodeNavigator();

    /**
     * Compute a deadline from an ISO expiry time; blank or unparsable times fall back to two minutes from now.
     */
    public final long computePollDeadline(String expiresAtIso, long nowMillis) {
        Intrinsics.checkNotNullParameter(expiresAtIso, "expiresAtIso");

        long fallbackMs = nowMillis + 180000L;   // 180000ms = 3 minutes cap
        if (StringsKt.isBlank(expiresAtIso)) {
            return 120000L + nowMillis;  // blank -> nowMs + 120000 (2 min)
        }

        // Unparsable expiry times count as 0.
        long epochMs;
        try {
            epochMs = IsoDateTime.parseMillis(expiresAtIso);
        } catch (Throwable th) {
            epochMs = 0L;
        }

        // A parsed epoch of zero or below is handled like an unparsable one and gets the same
        // two-minute fallback. The three-minute cap applies only to expiry times that parse to a
        // positive value.
        if (epochMs <= 0L) {
            return 120000L + nowMillis;
        }

        // The deadline sits 15 s before expiry, is capped at three minutes from now, and collapses
        // to now once that point has passed. Example: now 1,000,000 and expiry 1,100,000 give
        // 1,085,000, which is under the cap of 1,180,000 and is returned. An expiry of 1,010,000
        // gives 995,000, which is not after now, so now is returned.
        long deadline = epochMs - 15000L;
        return deadline > nowMillis ? Math.min(fallbackMs, deadline) : nowMillis;
    }

    /**
     * Build a cache key from mode, episodeId, and optional suffix.
     */
    public final String buildCacheKey(ContentType mode, String episodeId, String suffix) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(episodeId, "episodeId");
        // A null suffix becomes empty, so the key still ends in a colon: episode e1 with no suffix
        // gives "<modeKey>:e1:". The suffix is trimmed, so " hd " and "hd" give the same key,
        // while the mode key and episodeId are used untrimmed.
        String path = suffix != null ? suffix : "";
        return mode.getKey() + ":" + episodeId + ":" + StringsKt.trim(path).toString();
    }

    /**
     * Find next episodes starting after currentEpisodeId.
     */
    public final List findNextEpisodes(List episodes, String currentEpisodeId, ContentType mode) {
        Intrinsics.checkNotNullParameter(episodes, "episodes");
        Intrinsics.checkNotNullParameter(currentEpisodeId, "currentEpisodeId");
        Intrinsics.checkNotNullParameter(mode, "mode");

        // Linear scan for the first item whose id equals currentEpisodeId; index ends at -1 when
        // none matches. Every element is cast to EpisodeItem, so the list must hold only that
        // type.
        Iterator iter = episodes.iterator();
        int index = 0;
        while (true) {
            if (!iter.hasNext()) {
                index = -1;
                break;
            }
            EpisodeItem item = (EpisodeItem) iter.next();
            if (Intrinsics.areEqual(item.getId(), currentEpisodeId)) {
                break;
            }
            index++;
        }

        // Rejects three cases: id not found, an empty list (last index -1), and a current episode
        // that is last, since nothing can follow it.
        boolean isValidIndex = (index >= 0) && (index < CollectionsKt.getLastIndex(episodes));
        if (!isValidIndex) {
            return CollectionsKt.emptyList();
        }

        // ANIME returns at most one upcoming episode and other modes at most two. The list
        // capacity is sized to that limit.
        int maxCount = (mode == ContentType.ANIME) ? 1 : 2;
        ArrayList next = new ArrayList(maxCount);
        int size = episodes.size();

        for (int i = index + 1; i < size; i++) {
            EpisodeItem ep = (EpisodeItem) episodes.get(i);
            // Unavailable episodes are skipped and not counted. The result can therefore be
            // shorter than maxCount, or empty, even when later items exist.
            if (!ep.isAvailable()) {
                continue;
            }
            next.add(ep);
            if (next.size() >= maxCount) {
                break;
            }
        }

        return next;
    }

    /**
     * Determine whether to show the "next episode" hint overlay.
     * ANIME mode: shows only when remaining <= 90s or duration <= 180s.
     * Other modes: always true if hasNextEpisode and not suppressed.
     */
    public final boolean shouldShowNextEpisodeHint(ContentType mode, boolean hasNextEpisode,
            boolean isSuppressed, long positionMillis, long durationMillis) {
        Intrinsics.checkNotNullParameter(mode, "mode");

        if (!hasNextEpisode || isSuppressed) return false;
        if (mode != ContentType.ANIME) return true;       // other modes: always show
        if (durationMillis <= 0L) return false;            // ANIME: no duration -> no
        if (durationMillis <= 180000L) return true;         // ANIME: short duration -> show now
        // A negative position counts as 0, and a negative remaining time counts as 0, so a
        // position past the end still shows the hint. Example: duration 1,500,000 and position
        // 1,420,000 leave 80,000, which is within 90,000, so true; position 1,400,000 leaves
        // 100,000, so false.
        long remaining = durationMillis - RangesKt.coerceAtLeast(positionMillis, 0L);
        return RangesKt.coerceAtLeast(remaining, 0L) <= 90000L;
    }
}
