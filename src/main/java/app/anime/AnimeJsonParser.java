/*
 * Turns JSON responses from the anime service into app models, and validates playback payloads
 * before they are used. The listing, home, detail and filter parsers send each item object through
 * parseMediaItem and categories through parseCategories. String and number arrays go through
 * parseStringList and parseIntList, which drop values of the wrong type. parseVariantsResponse
 * checks the top-level URL with validatePlayableUrl, rebases the expiry onto the local clock, then
 * rebuilds the variants array in place with renumbered qualities. extractRetryDirective walks an
 * error's cause chain to derive retry timing, and the other helpers check ids and limits or build
 * query URLs; everything is static and keeps no state.
 */
package app.anime;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.session.BusinessException;
import app.session.IsoDateTime;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnimeJsonParser {

    /**
     * Group 1 captures the 64-hex-character slide id returned by extractSlideId; find is used, so
     * the path may carry other text around the match.
     */
    public static final Regex mediaPathPattern = new Regex("/media/anime-slides/([0-9a-f]{64})");
    /**
     * Matched against the whole string by requireHex32Id, so an id must be exactly 32 lowercase
     * hex characters; uppercase letters fail.
     */
    public static final Regex hex32Pattern = new Regex("[a-f0-9]{32}");
    /**
     * Line ids in parseSeriesDetail must match this whole: 1 to 100 letters, digits, underscores,
     * dots or hyphens.
     */
    public static final Regex slugPattern = new Regex("[A-Za-z0-9_.-]{1,100}");

    /**
     * Throws InvalidResponseException unless every condition holds: url is at most 32768 UTF-8 bytes,
     * okhttp3.HttpUrl.Companion.f returns non-null for it and the j, v, n and h checks pass, media_type is mp4 or
     * hls, encryption is empty, none or clear, no backup_url or audio_url key exists, and offline
     * is not true. A missing url reads as empty through optString.
     */
    public static final void validatePlayableUrl(@NotNull JSONObject variant) throws InvalidResponseException {
        String url = variant.optString("url");
        okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.Companion.parse(url);
        // The limit counts encoded bytes, not characters: 20000 three-byte characters are 60000
        // bytes and fail.
        if (url.getBytes(Charsets.UTF_8).length > 32768 || parsedUrl == null || !parsedUrl.isHttps() || parsedUrl.username().length() > 0 || parsedUrl.password().length() > 0 || parsedUrl.fragment() != null || !SetsKt.setOf("mp4", "hls").contains(variant.optString("media_type")) || !SetsKt.setOf("", "none", "clear").contains(variant.optString("encryption")) || variant.has("backup_url") || variant.has("audio_url") || variant.optBoolean("offline")) {
            throw new InvalidResponseException();
        }
    }

    /**
     * Default-argument bridge: when bit 2 of mask is set, the current wall-clock time replaces
     * nowMs; marker is ignored.
     */
    public static JSONObject parseVariantsResponse$default(JSONObject response, long nowMs, int mask, Object marker) throws InvalidResponseException, JSONException {
        return parseVariantsResponse(response, (mask & 2) != 0 ? System.currentTimeMillis() : nowMs);
    }

    public static final String ensureId(@NotNull String value) {
        return requireHex32Id(value);
    }

    /**
     * Delegates to requireLimit1To1000, so values outside 1..1000 throw IllegalArgumentException.
     */
    public static final String ensureLimit(int value) {
        return requireLimit1To1000(value);
    }

    public static final Regex getHex32Pattern() {
        return hex32Pattern;
    }

    public static final Regex getSlugPattern() {
        return slugPattern;
    }

    @NotNull
    public static final String buildUrl(@NotNull String base, @NotNull Pair<String, String>... params) {
        // Blank-valued params are dropped by appendQueryParams before encoding.
        return appendQueryParams(base, params);
    }

    @NotNull
    public static final List<CategoryItem> parseCategories(@NotNull JSONObject response, boolean onlyRoots) {
        Iterable<JSONObject> items = ApiHelpersKt.toJsonObjectList(response.optJSONArray("categories"));
        List<CategoryItem> categories = new ArrayList<>();

        for (JSONObject item : items) {
            int id = item.optInt("id");
            String trimmedName = StringsKt.trim(item.optString("name")).toString();

            if (id > 0 && trimmedName.length() != 0 && (!onlyRoots || item.optInt("parent_id") == 0)) {
                int parentId = item.optInt("parent_id");
                String parent = parentId > 0 ? String.valueOf(parentId) : "";
                // The id string is passed in both the first and the third position of
                // CategoryItem.
                categories.add(new CategoryItem(String.valueOf(id), trimmedName, String.valueOf(id), parent));
            }
        }

        // Keep the first category for each id.
        HashSet<Object> seenIds = new HashSet<>();
        List<CategoryItem> uniqueCategories = new ArrayList<>();
        for (CategoryItem category : categories) {
            // HashSet.add returns false for a repeat, so duplicates are skipped without changing
            // the order of the survivors.
            if (seenIds.add(category.getId())) {
                uniqueCategories.add(category);
            }
        }

        return uniqueCategories;
    }

    /**
     * Accepts episode_group_size only when it is stored as an Integer or a Long within 1..100.
     * Anything else gives 30: a double such as 25.0, a string, or a missing key. Example: 150
     * returns 30, 45 returns 45.
     */
    public static final int parseEpisodeGroupSize(@NotNull JSONObject response) {
        Object value = response.opt("episode_group_size");
        int groupSize = 30;
        long size;
        if (value instanceof Integer) {
            size = ((Number) value).intValue();
        } else {
            if (!(value instanceof Long)) {
                return groupSize;
            }
            size = ((Number) value).longValue();
        }
        // The range is checked on the long before the cast, so a Long such as 4294967297 is
        // rejected instead of wrapping to 1.
        if (1L <= size && size < 101L) {
            groupSize = (int) size;
        }
        return groupSize;
    }

    @Nullable
    public static final String extractSlideId(@NotNull String path) {
        // Only the first match is used; a path without the pattern returns null.
        MatchResult result = mediaPathPattern.find(path, 0);

        return result == null ? null : result.getGroupValues().get(1);
    }

    @NotNull
    public static final JSONObject buildPlaybackRequest(@Nullable String lineId, boolean offlineDownload, boolean forceRefresh, @NotNull String failedURL) throws JSONException {
        JSONObject body = new JSONObject();
        if (offlineDownload) {
            body.put("offline_download", true);
        } else {
            body.put("include_locked_variants", true);
        }
        if (lineId != null) {
            body.put("line_id", lineId);
        }
        if (forceRefresh) {
            body.put("force_refresh", true);
            String trimmedUrl = StringsKt.trim(failedURL).toString();

            if (trimmedUrl.length() > 0) {
                body.put("failed_url", trimmedUrl);
            }
        }
        return body;
    }

    @NotNull
    public static final String requireHex32Id(@NotNull String value) {
        // matches requires the whole value to fit the pattern, so a longer string that merely
        // contains 32 hex characters fails.
        if (hex32Pattern.matches(value)) {
            return value;
        } else {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @NotNull
    public static final String requireLimit1To1000(int value) {
        // Inclusive bounds: 1 and 1000 pass and are returned as decimal text, while 0 and 1001
        // throw.
        if (value < 1 || value > 1000) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return String.valueOf(value);
    }

    @NotNull
    public static final AnimeCard parseMediaItem(@NotNull JSONObject response, @NotNull Function1<? super String, String> mediaURL) {
        try {
            // An id that is not 32 lowercase hex characters throws IllegalArgumentException, which
            // this try does not catch.
            String id = requireHex32Id(response.getString("id"));
            String title = response.getString("title");

            String cover = response.optString("cover");
            // cover_url is read only when cover is missing or empty; either value then passes
            // through mediaURL, as does banner.
            if (cover.length() == 0) {
                cover = response.optString("cover_url");
            }
            String coverUrl = mediaURL.invoke(cover);

            String bannerUrl = mediaURL.invoke(response.optString("banner"));

            int categoryId = response.optInt("category_id");
            List<String> genres = parseStringList(response.optJSONArray("genres"));

            String area = response.optString("area");
            int year = response.optInt("year");
            String remarks = response.optString("remarks");
            boolean finished = response.optBoolean("finished");
            int episodeCount = response.optInt("episode_count");
            List<Integer> updateDays = parseIntList(response.optJSONArray("update_days"));

            String updateTime = response.optString("update_time");

            boolean updateAfter = response.optBoolean("update_after");
            double score = response.optDouble("score", 0.0D);
            long scoreVotes = response.optLong("score_votes");
            String category = response.optString("category");
            String summary = response.optString("summary");
            boolean favorite = response.optBoolean("favorite");

            int rootCategoryId = response.optInt("root_category_id");
            // Falls back to category_id when root_category_id is missing or not positive; for
            // example, root 0 and category 7 give 7.
            int rootCategory = rootCategoryId > 0 ? rootCategoryId : response.optInt("category_id");

            long slideNumber = response.optLong("slide_id");
            // A slide_id of zero or below becomes null rather than 0.
            Long slideNumberOrNull = slideNumber > 0L ? Long.valueOf(slideNumber) : null;
            String slideId = extractSlideId(response.optString("banner"));
            // The slide id is parsed from the banner path but kept only when slide_id is positive.
            // A positive slide_id with a banner that lacks the media pattern still gives null.
            String slideIdOrNull = response.optLong("slide_id") > 0L ? slideId : null;

            return new AnimeCard(id, title, coverUrl, bannerUrl, categoryId, genres, area, year, remarks, finished, episodeCount, updateDays, updateTime, updateAfter, score, scoreVotes, category, summary, favorite, rootCategory, slideNumberOrNull, slideIdOrNull);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @NotNull
    public static final AnimeFilters parseFilters(@NotNull JSONObject response) {
        Map<String, AnimeCategoryFilterOptions> byCategory = new LinkedHashMap<>();

        JSONObject categoryOptions = response.optJSONObject("by_category");

        if (categoryOptions != null) {
            Iterator<String> keys = categoryOptions.keys();

            while (keys.hasNext()) {
                // The original key is used for lookup and the trimmed key as the map key, so
                // " tv " is stored as "tv". A key that is blank after trimming is skipped.
                String rawKey = keys.next();
                String slug = StringsKt.trim(rawKey).toString();
                if (slug.length() == 0) {
                    continue;
                }

                // Keys whose value is not a JSON object are skipped.
                JSONObject item = categoryOptions.optJSONObject(rawKey);
                if (item == null) {
                    continue;
                }

                List<String> rawGenres = parseStringList(item.optJSONArray("genres"));
                // Pre-sizes to the source list's size; 10 is used only when the argument is not a
                // collection.
                List<String> trimmedGenres = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rawGenres, 10));
                for (String genre : rawGenres) {
                    trimmedGenres.add(StringTrimOf(genre));
                }
                List<String> genres = new ArrayList<>();
                for (String genre : trimmedGenres) {
                    if (genre.length() > 0) {
                        genres.add(genre);
                    }
                }

                List<String> rawAreas = parseStringList(item.optJSONArray("areas"));
                List<String> trimmedAreas = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rawAreas, 10));
                for (String area : rawAreas) {
                    trimmedAreas.add(StringTrimOf(area));
                }
                List<String> areas = new ArrayList<>();
                for (String area : trimmedAreas) {
                    if (area.length() > 0) {
                        areas.add(area);
                    }
                }

                List<Integer> rawYears = parseIntList(item.optJSONArray("years"));
                List<Integer> years = new ArrayList<>();
                for (Integer year : rawYears) {
                    // parseIntList has already dropped non-numeric entries and truncated doubles,
                    // so 2020.7 arrives here as 2020.
                    if (year > 0) {
                        years.add(year);
                    }
                }

                // A later key that trims to an existing slug replaces the earlier value, and the
                // LinkedHashMap keeps the first slot's position.
                byCategory.put(slug, new AnimeCategoryFilterOptions(
                        CollectionsKt.toList(genres),
                        CollectionsKt.toList(areas),
                        CollectionsKt.toList(years)));
            }
        }

        List<String> rawGenres = parseStringList(response.optJSONArray("genres"));
        List<String> trimmedGenres = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rawGenres, 10));
        for (String genre : rawGenres) {
            trimmedGenres.add(StringTrimOf(genre));
        }
        List<String> genres = new ArrayList<>();
        for (String genre : trimmedGenres) {
            if (genre.length() > 0) {
                genres.add(genre);
            }
        }

        List<String> rawAreas = parseStringList(response.optJSONArray("areas"));
        List<String> trimmedAreas = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rawAreas, 10));
        for (String area : rawAreas) {
            trimmedAreas.add(StringTrimOf(area));
        }
        List<String> areas = new ArrayList<>();
        for (String area : trimmedAreas) {
            if (area.length() > 0) {
                areas.add(area);
            }
        }

        List<Integer> rawYears = parseIntList(response.optJSONArray("years"));
        List<Integer> years = new ArrayList<>();
        for (Integer year : rawYears) {
            if (year > 0) {
                years.add(year);
            }
        }

        // customized defaults to false when absent or not a boolean.
        return new AnimeFilters(
                CollectionsKt.toList(genres),
                CollectionsKt.toList(areas),
                CollectionsKt.toList(years),
                parseCategories(response, false),
                response.optBoolean("customized", false),
                byCategory
        );
    }

    @NotNull
    public static final AnimeHome parseHomeFeed(@NotNull JSONObject response, @NotNull String category, @NotNull Function1<? super String, String> mediaURL) {
        try {
            Iterable<JSONObject> heroItems = ApiHelpersKt.toJsonObjectList(response.optJSONArray("hero"));
            List<AnimeCard> hero = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(heroItems, 10));

            for (JSONObject heroItem : heroItems) {
                hero.add(parseMediaItem(heroItem, mediaURL));
            }

            Iterable<JSONObject> sectionItems = ApiHelpersKt.toJsonObjectList(response.optJSONArray("sections"));
            List<Section> sections = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sectionItems, 10));

            for (JSONObject item : sectionItems) {
                // Missing key or title throws a JSONException, which is rethrown unchecked below.
                String key = item.getString("key");
                String title = item.getString("title");

                Iterable<JSONObject> entries = ApiHelpersKt.toJsonObjectList(item.optJSONArray("items"));
                List<AnimeCard> cards = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries, 10));

                for (JSONObject entry : entries) {
                    cards.add(parseMediaItem(entry, mediaURL));
                }

                sections.add(new Section(key, title, cards));
            }

            AnimeHome home = new AnimeHome(
                    hero,
                    sections,
                    parseCategories(response, true),
                    Intrinsics.areEqual(response.optString("hero_mode"), "manual"));

            // Zero sections also passes this check. Example: with category "tv", sections [tv]
            // pass, while [tv, movie] or [movie] throw IllegalArgumentException.
            if (category.length() > 0) {
                // A category feed holds at most one section, and only that category's.
                List<Section> homeSections = home.getSections();
                boolean allMatch = true;
                for (Section section : homeSections) {
                    if (!Intrinsics.areEqual(section.getKey(), category)) {
                        allMatch = false;
                        break;
                    }
                }
                if (homeSections.size() > 1 || !allMatch) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }

            return home;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public static AnimeHome parseHomeFeed$default(JSONObject response, String category, Function1<? super String, String> mediaURL, int mask, Object marker) {
        // Bit 2 of mask substitutes an empty category, which skips the section check. Bit 4
        // substitutes IdentityStringFunction, so media paths are used unchanged.
        return parseHomeFeed(response, (mask & 2) != 0 ? "" : category, (mask & 4) != 0 ? IdentityStringFunction.INSTANCE : mediaURL);
    }

    @NotNull
    public static final AnimePage parsePagedItems(@NotNull JSONObject response, @NotNull Function1<? super String, String> mediaURL) {
        Iterable<JSONObject> items = ApiHelpersKt.toJsonObjectList(response.optJSONArray("items"));
        List<AnimeCard> cards = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));

        for (JSONObject item : items) {
            cards.add(parseMediaItem(item, mediaURL));
        }

        return new AnimePage(cards, response.optBoolean("has_more"));
    }

    @NotNull
    public static final PlaybackRetryPolicy parseRetryPolicy(@Nullable JSONObject settings, @NotNull PlaybackRetryPolicy fallback) {
        if (settings == null) {
            return fallback;
        } else {
            // optIntegerOrNull rejects fractional values, so 3.5 falls back just as a missing key
            // does.
            Integer maxRetriesValue = optIntegerOrNull(settings, "max_retries");
            int maxRetries;

            if (maxRetriesValue != null && maxRetriesValue >= 1 && maxRetriesValue <= 20) {
                maxRetries = maxRetriesValue;
            } else {
                maxRetries = fallback.getMaxRetries();
            }

            Integer cooldownValue = optIntegerOrNull(settings, "cooldown_seconds");
            int cooldownSeconds;

            if (cooldownValue != null && cooldownValue >= 5 && cooldownValue <= 3600) {
                cooldownSeconds = cooldownValue;
            } else {
                cooldownSeconds = fallback.getCooldownSeconds();
            }
            return new PlaybackRetryPolicy(maxRetries, cooldownSeconds);
        }
    }

    public static PlaybackRetryPolicy parseRetryPolicy$default(JSONObject settings, PlaybackRetryPolicy fallback, int mask, Object marker) {
        return parseRetryPolicy(settings, (mask & 2) != 0 ? PlaybackRetryPolicy.Companion.getDefault() : fallback);
    }

    @NotNull
    public static final AnimeTitle parseSeriesDetail(@NotNull JSONObject response, @NotNull Function1<? super String, String> mediaURL) throws JSONException {
        JSONObject progressObject = response.optJSONObject("progress");
        AnimeCard card = parseMediaItem(response, mediaURL);
        String summary = response.optString("summary");

        Iterable<JSONObject> episodeItems = ApiHelpersKt.toJsonObjectList(response.optJSONArray("episodes"));
        List<AnimeEpisode> episodes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(episodeItems, 10));
        for (JSONObject item : episodeItems) {
            String id = requireHex32Id(item.getString("id"));
            int number = item.getInt("number");
            String title = item.optString("title");
            Iterable<JSONObject> lineItems = ApiHelpersKt.toJsonObjectList(item.optJSONArray("lines"));
            List<PlaybackLine> lines = new ArrayList<>();

            for (JSONObject lineItem : lineItems) {
                String lineId = lineItem.optString("id");
                // Lines whose id fails the slug pattern are dropped silently instead of failing
                // the episode.
                if (slugPattern.matches(lineId)) {
                    String name = lineItem.optString("name");
                    // A blank name shows the line id instead.
                    if (StringsKt.isBlank(name)) {
                        name = lineId;
                    }
                    lines.add(new PlaybackLine(lineId, name));
                }
            }

            // Keep the first line for each id.
            HashSet<Object> seenIds = new HashSet<>();
            List<PlaybackLine> uniqueLines = new ArrayList<>();
            for (PlaybackLine line : lines) {
                if (seenIds.add(line.getId())) {
                    uniqueLines.add(line);
                }
            }
            episodes.add(new AnimeEpisode(id, number, title, uniqueLines));
        }

        boolean favorite = response.optBoolean("favorite");

        // Without a progress object, progress is an empty episode id with zero position and zero
        // time. Negative positions and timestamps are clamped to 0.
        String episodeId = (progressObject != null) ? progressObject.optString("episode_id") : null;
        String progressEpisodeId = episodeId == null ? "" : episodeId;

        long positionMs = progressObject != null ? RangesKt.coerceAtLeast(progressObject.optLong("position_ms"), 0L) : 0L;
        long updatedAtMs = progressObject != null ? RangesKt.coerceAtLeast(progressObject.optLong("updated_at_ms"), 0L) : 0L;

        PlaybackProgress playbackProgress = new PlaybackProgress(progressEpisodeId, positionMs, updatedAtMs);

        int groupSize = parseEpisodeGroupSize(response);

        long favoriteCount = RangesKt.coerceAtLeast(response.optLong("favorite_count", 0L), 0L);
        long commentCount = RangesKt.coerceAtLeast(response.optLong("comment_count", 0L), 0L);

        // The -1 default tells absence apart from zero: a missing or negative review_count becomes
        // null, while 0 stays 0.
        long reviewCountValue = response.optLong("review_count", -1L);
        Long reviewCount = reviewCountValue >= 0L ? Long.valueOf(reviewCountValue) : null;

        String alias = StringsKt.trim(response.optString("alias")).toString();
        String language = StringsKt.trim(response.optString("language")).toString();
        String director = StringsKt.trim(response.optString("director")).toString();
        String actors = StringsKt.trim(response.optString("actors")).toString();

        List<String> rawTags = parseStringList(response.optJSONArray("tags"));
        List<String> trimmedTags = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rawTags, 10));

        for (String tag : rawTags) {
            trimmedTags.add(StringTrimOf(tag));
        }

        List<String> tags = new ArrayList<>();

        for (String tag : trimmedTags) {
            if (tag.length() > 0) {
                tags.add(tag);
            }
        }

        // A negative total_episodes is clamped to 0.
        int totalEpisodes = RangesKt.coerceAtLeast(response.optInt("total_episodes", 0), 0);

        return new AnimeTitle(card, summary, episodes, favorite, playbackProgress, groupSize, favoriteCount, commentCount, alias, language, director, actors, CollectionsKt.toList(tags), totalEpisodes, reviewCount);
    }

    @Nullable
    public static final RetryDirective extractRetryDirective(@Nullable Throwable error, long nowSeconds) {
        if (error == null) {
            return null;
        }

        // Walk at most eight levels of the cause chain.
        for (Iterator<Throwable> causes = SequencesKt.take(SequencesKt.generateSequence(error, CauseExtractor.INSTANCE), 8).iterator(); causes.hasNext(); ) {
            Throwable cause = causes.next();
            if (cause instanceof BusinessException) {
                BusinessException exception = (BusinessException) cause;

                boolean isCooldown = Intrinsics.areEqual(exception.getCode(), "playback_retry_cooldown");

                // Server values are clamped: cooldown to 0..3600, max retries to 0..20, attempts
                // and cooldownUntil to at least 0.
                int sanitizedDelaySeconds = RangesKt.coerceIn(exception.getCooldownSeconds(), 0, 3600);
                int sanitizedMaxRetries = RangesKt.coerceIn(exception.getMaxRetries(), 0, 20);
                int attemptsUsed = RangesKt.coerceAtLeast(exception.getAttemptsUsed(), 0);
                long cooldownUntil = RangesKt.coerceAtLeast(exception.getCooldownUntil(), 0L);

                int delaySeconds = 0;

                // Delay precedence: an explicit retry-after always wins. For the cooldown code, a
                // zero retry-after falls back to the cooldown seconds. Any other code uses a
                // positive retry-after except on status 429.
                if (exception.isRetryAfterPresent()) {
                    delaySeconds = (int) RangesKt.coerceIn(exception.getRetryAfterSeconds(), 0L, 3600L);
                } else if (isCooldown) {
                    delaySeconds = (int) RangesKt.coerceIn(exception.getRetryAfterSeconds(), 0L, 3600L);
                    if (delaySeconds <= 0) {
                        delaySeconds = sanitizedDelaySeconds;
                    }
                } else if (exception.getStatusCode() != 429 && exception.getRetryAfterSeconds() > 0L) {
                    delaySeconds = (int) RangesKt.coerceIn(exception.getRetryAfterSeconds(), 0L, 3600L);
                }
                // If no delay was found yet, the time left until cooldownUntil is used, kept
                // within 1..3600. Example: cooldownUntil 1000 and now 990 give 10.
                if (delaySeconds == 0 && cooldownUntil > nowSeconds) {
                    delaySeconds = (int) RangesKt.coerceIn(cooldownUntil - nowSeconds, 1L, 3600L);
                }
                // A non-cooldown exception with every value at zero is skipped, so a deeper cause
                // can still supply the directive.
                if (!isCooldown && delaySeconds <= 0 && sanitizedDelaySeconds <= 0 && sanitizedMaxRetries <= 0 && attemptsUsed <= 0 && cooldownUntil <= 0L) {
                    continue;
                }

                return new RetryDirective(exception.getStatusCode(), exception.getCode(), exception.getErrorMessage(), delaySeconds, sanitizedDelaySeconds, sanitizedMaxRetries, attemptsUsed, cooldownUntil);
            }
            if (cause instanceof ServiceException) {
                // The value is clamped to 0..3600; a result of 0 produces nothing and the walk
                // goes on.
                int delaySeconds = (int) RangesKt.coerceIn(((ServiceException) cause).getRetryAfterSeconds(), 0L, 3600L);

                if (delaySeconds > 0) {
                    return new RetryDirective(((ServiceException) cause).getCode(), null, null, delaySeconds, 0, 0, 0, 0L);
                }
            }
        }
        return null;
    }

    public static RetryDirective extractRetryDirective$default(Throwable error, long nowSeconds, int mask, Object marker) {
        // Bit 2 of mask substitutes the current time in epoch seconds.
        return extractRetryDirective(error, (mask & 2) != 0 ? System.currentTimeMillis() / 1000L : nowSeconds);
    }

    @NotNull
    public static final List<Integer> parseIntList(@Nullable JSONArray array) {
        if (array == null) {
            return CollectionsKt.emptyList();
        }
        List<Integer> values = new ArrayList<>();
        int length = array.length();
        for (int index = 0; index < length; index++) {
            Object value = array.opt(index);
            if (value instanceof Number) {
                values.add(((Number) value).intValue());
            }
        }
        return values;
    }

    @Nullable
    public static final Integer optIntegerOrNull(@NotNull JSONObject json, String key) {
        if (json.has(key) && !json.isNull(key)) {
            Object opt = json.opt(key);

            Number n = opt instanceof Number ? (Number) opt : null;

            if (n == null) {
                return null;
            }
            long longValue = n.longValue();
            // Only whole numbers within the int range are accepted.
            if (n.doubleValue() == longValue && longValue >= -2147483648L && longValue <= 2147483647L) {
                return (int) longValue;
            }
        }
        return null;
    }

    @NotNull
    public static final String appendQueryParams(@NotNull String path, Pair<String, String>... params) {
        Uri.Builder builder = new Uri.Builder();

        List<Pair<String, String>> nonBlankParams = new ArrayList<>();

        for (Pair<String, String> param : params) {
            if (!StringsKt.isBlank(param.getSecond())) {
                nonBlankParams.add(param);
            }
        }

        for (Pair<String, String> param : nonBlankParams) {
            builder.appendQueryParameter(param.getFirst(), param.getSecond());
        }

        String encodedQuery = builder.build().getEncodedQuery();

        return encodedQuery != null ? path + "?" + encodedQuery : path;
    }

    @NotNull
    public static final List<String> parseStringList(@Nullable JSONArray arrayOrNull) {
        if (arrayOrNull == null) {
            return CollectionsKt.emptyList();
        }
        List<String> values = new ArrayList<>();
        int length = arrayOrNull.length();
        for (int index = 0; index < length; index++) {
            Object value = arrayOrNull.opt(index);
            if (value instanceof String && !StringsKt.isBlank((String) value)) {
                values.add((String) value);
            }
        }
        return values;
    }

    @NotNull
    public static final JSONObject parseVariantsResponse(@NotNull JSONObject response, long nowMs) throws InvalidResponseException, JSONException {
        validatePlayableUrl(response);

        Long absoluteExpiresAt;
        try {
            // A missing or unparseable expires_at leaves null and the response is rejected.
            absoluteExpiresAt = IsoDateTime.parseMillis(response.getString("expires_at"));
        } catch (Throwable th) {
            absoluteExpiresAt = null;
        }

        if (absoluteExpiresAt == null) {
            throw new InvalidResponseException();
        }

        long expiresAtUnbox = absoluteExpiresAt;

        Long fetchedAt = null;
        boolean hasFetchedAt = response.has("fetched_at") && !response.isNull("fetched_at");

        // fetched_at is optional, but a present, non-blank value that fails to parse rejects the
        // response.
        if (hasFetchedAt && !StringsKt.isBlank(response.optString("fetched_at"))) {
            try {
                fetchedAt = IsoDateTime.parseMillis(response.getString("fetched_at"));
            } catch (Throwable th) {
                fetchedAt = null;
            }
            if (fetchedAt == null) {
                throw new InvalidResponseException();
            }
        }

        // A fetch time before 2000-01-01 is not trusted; the absolute expiry is checked instead.
        if (fetchedAt != null && fetchedAt >= 946684800000L) {
            // The lifetime the server granted is reapplied to the local clock, so a device clock
            // that differs from the server's does not change it. Example: fetched 10:00, expires
            // 10:05, so nowMs plus five minutes is written back.
            long duration = expiresAtUnbox - fetchedAt;
            if (duration <= 0L) {
                throw new InvalidResponseException();
            }
            response.put("expires_at", IsoDateTime.formatIso8601(nowMs + duration));
        } else if (expiresAtUnbox <= nowMs) {
            throw new InvalidResponseException();
        }

        MediaTransport transport = MediaTransport.Companion.parse(response);

        // Without a variants key, only the top-level checks above apply.
        if (!response.has("variants")) {
            return response;
        }

        JSONArray source = response.optJSONArray("variants");

        if (source == null) {
            throw new InvalidResponseException();
        }

        // More than 64 entries are rejected outright, before any entry is examined.
        if (source.length() > 64) {
            throw new InvalidResponseException();
        }

        JSONArray variants = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        int selectedQuality = 0;

        int length = source.length();
        for (int position = 0; position < length; position++) {
            JSONObject raw = source.optJSONObject(position);

            if (raw == null) {
                throw new InvalidResponseException();
            }
            boolean vipRequired = raw.optBoolean("vip_required", false);

            // A variant may not nest variants, and any media_transport it declares must parse to
            // the response's transport.
            if (raw.has("variants") || raw.has("media_transport") && MediaTransport.Companion.parse(raw) != transport) {
                throw new InvalidResponseException();
            }

            String title = StringsKt.trim(raw.optString("title")).toString();
            String description = StringsKt.trim(raw.optString("desc")).toString();
            String codec = StringsKt.trim(raw.optString("vcodec")).toString();

            List<String> metadata = CollectionsKt.listOf(title, description, codec);

            // Each metadata value must be short and free of control characters.
            for (String value : metadata) {
                // Limits apply after trimming, so surrounding whitespace does not count toward the
                // 160 characters.
                if (value.length() > 160) {
                    throw new InvalidResponseException();
                }
                for (int index = 0; index < value.length(); index++) {
                    if (Character.isISOControl(value.charAt(index))) {
                        throw new InvalidResponseException();
                    }
                }
            }

            String url;
            String mediaType;
            // Locked variants must not carry a url. They are deduplicated by title, desc and
            // vcodec under a "vip:" prefix, which keeps them apart from URL keys, and a blank
            // media_type is taken from the response.
            if (vipRequired) {
                if (raw.optString("url").length() > 0) {
                    throw new InvalidResponseException();
                }
                url = "";

                if (!SetsKt.setOf("", "mp4", "hls").contains(raw.optString("media_type")) ||
                        !SetsKt.setOf("", "none", "clear").contains(raw.optString("encryption")) ||
                        raw.has("backup_url") || raw.has("audio_url") || raw.optBoolean("offline")) {
                    throw new InvalidResponseException();
                }
                if (!seen.add("vip:" + title + "|" + description + "|" + codec)) {
                    continue;
                }
                String current = raw.optString("media_type");
                mediaType = StringsKt.isBlank(current) ? response.optString("media_type") : current;
            } else {
                validatePlayableUrl(raw);
                url = raw.getString("url");
                // Unlocked variants are deduplicated by URL; a repeat is skipped and does not use
                // up a quality number.
                if (!seen.add(url)) {
                    continue;
                }
                mediaType = raw.getString("media_type");
            }
            // Qualities are 1-based in kept order. With three sources where the second repeats the
            // first URL, the kept ones get 1 and 2.
            int index = variants.length() + 1;
            JSONObject variant = new JSONObject()
                    .put("quality", index)
                    .put("title", title)
                    .put("desc", description)
                    .put("vcodec", codec)
                    .put("url", url)
                    .put("media_type", mediaType)
                    .put("media_transport", transport.toJsonValue())
                    .put("expires_at", response.getString("expires_at"));
            if (vipRequired) {
                variant.put("vip_required", true);
            }
            variants.put(variant);
            // If several unlocked variants match the top-level url and media_type, the last one
            // becomes the selected quality.
            if (!vipRequired
                    && Intrinsics.areEqual(url, response.optString("url"))
                    && Intrinsics.areEqual(variant.optString("media_type"), response.optString("media_type"))) {
                selectedQuality = index;
            }
        }
        // A non-empty list must contain the top-level stream. An empty list is allowed and sets
        // quality to 0.
        if (variants.length() > 0 && selectedQuality == 0) {
            throw new InvalidResponseException();
        }
        response.put("variants", variants).put("quality", selectedQuality);

        // The transport check runs last, on the fully rewritten response.
        MediaTransport.Companion.validate(response);
        return response;
    }

    private static String StringTrimOf(String value) {
        return StringsKt.trim(value).toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception escapes as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
