/*
 * Converts between JSON text and the app's browse models: filter dimensions and tags, a show with
 * its episodes and related shows, and paged show lists. It also reads account entitlement, device
 * sessions, comments, reviews, avatars and time labels from JSON objects. Each parse*OrNull method
 * runs all of its work inside a try that catches any Throwable, so malformed input ends in a null
 * result instead of an exception, and the plain parse* methods only forward to them. The *ToJson
 * methods build JSON with the same keys the parsers read for dimensions, tags, episodes and page
 * fields. Comment and review parsing share parseTimeLabel, which falls back to formatRelativeTime;
 * the $default variants take now and timeZone from the system when their mask bits are set.
 */
package app.repo;

import app.anime.ActionHandler;
import app.anime.ApiHelpersKt;
import app.anime.BrowseTag;
import app.anime.Episode;
import app.anime.FilterDimension;
import app.anime.Show;
import app.anime.ShowDetail;
import app.anime.ShowPage;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import kotlin.comparisons.ComparisonsKt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;
import kotlin.text.StringsKt;

/**
 * Holds no state; every member is static, so the helpers can be called in any order and from any
 * thread without setup.
 */
public abstract class ResponseParsersKt {
    /**
     * Callers get null, not an exception, when the text is not valid filter JSON.
     */
    public static final ActionHandler parseFilters(String json) {
        return parseFiltersOrNull(json);
    }

    public static final ShowDetail parseDrama(String json) {
        return parseDramaOrNull(json);
    }

    public static final ShowPage parseDramaPage(String json) {
        return parseDramaPageOrNull(json);
    }

    /**
     * Counterpart of parseFilters; its output carries the dimensions and tags keys that
     * parseFiltersOrNull reads.
     */
    public static final String encodeFilters(ActionHandler filters) throws JSONException {
        return filtersToJson(filters);
    }

    public static final String encodeDrama(ShowDetail drama) throws JSONException {
        return dramaToJson(drama);
    }

    public static final String encodeDramaPage(ShowPage page) throws JSONException {
        return dramaPageToJson(page);
    }

    /**
     * Every dimension must have key and name, and every tag must have id, name and dimension.
     * getString throws on a missing key, and the catch below turns that into a null result for the
     * whole payload, so a single bad entry discards all filters, not just that entry.
     */
    public static final ActionHandler parseFiltersOrNull(String str) {
        Object result;
        try {
            JSONObject root = new JSONObject(str);
            Iterable<JSONObject> dimensionItems = ApiHelpersKt.toJsonObjectList(root.optJSONArray("dimensions"));
            ArrayList dimensions = new ArrayList(CollectionsKt.collectionSizeOrDefault(dimensionItems, 10));
            for (JSONObject dimensionJson : dimensionItems) {
                String key = dimensionJson.getString("key");
                Intrinsics.checkNotNullExpressionValue(key, "getString(...)");
                String name = dimensionJson.getString("name");
                Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                dimensions.add(new FilterDimension(key, name));
            }
            Iterable<JSONObject> tagItems = ApiHelpersKt.toJsonObjectList(root.optJSONArray("tags"));
            ArrayList tags = new ArrayList(CollectionsKt.collectionSizeOrDefault(tagItems, 10));
            for (JSONObject tagJson : tagItems) {
                String id = tagJson.getString("id");
                Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                String name = tagJson.getString("name");
                Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                String dimension = tagJson.getString("dimension");
                Intrinsics.checkNotNullExpressionValue(dimension, "getString(...)");
                tags.add(new BrowseTag(id, name, dimension));
            }
            // Both lists keep the order of the JSON arrays.
            result = new ActionHandler(dimensions, tags);
        } catch (Throwable th) {
            result = null;
        }
        // Null is returned when (result == null) holds; any caller must be ready for null after a
        // parse failure.
        return (ActionHandler) ((result == null) ? null : result);
    }

    /**
     * The drama object is required, because getJSONObject throws when it is absent, and so are
     * each episode's id and number. available defaults to true and the three text fields default
     * to optString's empty string. Any failure discards the whole detail and yields null.
     */
    public static final ShowDetail parseDramaOrNull(String str) {
        Object result;
        try {
            JSONObject root = new JSONObject(str);
            Show.Factory showCompanion = Show.Companion;
            JSONObject dramaJson = root.getJSONObject("drama");
            Intrinsics.checkNotNullExpressionValue(dramaJson, "getJSONObject(...)");
            Show show = Show.Factory.fromJsonWithDefaults(showCompanion, dramaJson, null, 2, null);
            Iterable<JSONObject> episodeItems = ApiHelpersKt.toJsonObjectList(root.optJSONArray("episodes"));
            ArrayList episodes = new ArrayList(CollectionsKt.collectionSizeOrDefault(episodeItems, 10));
            for (JSONObject episodeJson : episodeItems) {
                String id = episodeJson.getString("id");
                Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                // getInt throws for a missing or non-numeric number, which fails the entire parse
                // rather than skipping that one episode.
                int number = episodeJson.getInt("number");
                // An episode that sends no available flag is treated as available.
                boolean available = episodeJson.optBoolean("available", true);
                String sourceTitle = episodeJson.optString("source_title");
                Intrinsics.checkNotNullExpressionValue(sourceTitle, "optString(...)");
                String lineId = episodeJson.optString("line_id");
                Intrinsics.checkNotNullExpressionValue(lineId, "optString(...)");
                String displayTitle = episodeJson.optString("display_title");
                Intrinsics.checkNotNullExpressionValue(displayTitle, "optString(...)");
                episodes.add(new Episode(id, number, available, sourceTitle, lineId, displayTitle));
            }
            // episodes ordered by their number
            List sortedEpisodes = CollectionsKt.sortedWith(episodes, new Comparator() {
                @Override
                public final int compare(Object first, Object second) {
                    // Sorting after parsing means the JSON may list episodes in any order, for
                    // example numbers 3, 1, 2 arrive and the detail holds them as 1, 2, 3.
                    return ComparisonsKt.compareValues(((Episode) first).getNumber(), ((Episode) second).getNumber());
                }
            });
            // Related entries go through the same Show.fromJson$default call as the main drama, so
            // a related entry that makes that call throw also fails the whole parse.
            Iterable<JSONObject> relatedItems = ApiHelpersKt.toJsonObjectList(root.optJSONArray("related"));
            ArrayList related = new ArrayList(CollectionsKt.collectionSizeOrDefault(relatedItems, 10));
            Iterator<JSONObject> it = relatedItems.iterator();
            while (it.hasNext()) {
                related.add(Show.Factory.fromJsonWithDefaults(Show.Companion, it.next(), null, 2, null));
            }
            result = new ShowDetail(show, sortedEpisodes, related);
        } catch (Throwable th) {
            result = null;
        }
        return (ShowDetail) ((result == null) ? null : result);
    }

    /**
     * Same catch-all pattern as the other parsers: a failure inside any item discards the page and
     * returns null.
     */
    public static final ShowPage parseDramaPageOrNull(String str) {
        Object result;
        try {
            JSONObject root = new JSONObject(str);
            Iterable<JSONObject> items = ApiHelpersKt.toJsonObjectList(root.optJSONArray("items"));
            ArrayList shows = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
            Iterator<JSONObject> it = items.iterator();
            while (it.hasNext()) {
                shows.add(Show.Factory.fromJsonWithDefaults(Show.Companion, it.next(), null, 2, null));
            }
            // has_more defaults to false and total defaults to the number of shows parsed on this
            // page, so three items with no total field give a total of 3.
            result = new ShowPage(shows, root.optBoolean("has_more", false), root.optInt("total", shows.size()));
        } catch (Throwable th) {
            result = null;
        }
        return (ShowPage) (!(result == null) ? result : null);
    }

    /**
     * Writes dimensions and then tags using exactly the keys that parseFiltersOrNull requires, so
     * its getString calls find every key as long as no value written here is null.
     */
    public static final String filtersToJson(ActionHandler filters) throws JSONException {
        JSONArray dimensionsArray = new JSONArray();
        Iterator<FilterDimension> it = filters.getDimensions().iterator();
        while (it.hasNext()) {
            FilterDimension dimension = it.next();
            dimensionsArray.put(new JSONObject().put("key", dimension.getKey()).put("name", dimension.getName()));
        }
        JSONArray tagsArray = new JSONArray();
        Iterator<BrowseTag> it2 = filters.getTags().iterator();
        while (it2.hasNext()) {
            BrowseTag tag = it2.next();
            tagsArray.put(new JSONObject().put("id", tag.getId()).put("name", tag.getName()).put("dimension", tag.getDimension()));
        }
        String string = new JSONObject().put("dimensions", dimensionsArray).put("tags", tagsArray).toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * A getter that returns null leaves its key out of the object, because org.json's put removes
     * a key that is mapped to null.
     */
    public static final JSONObject summaryToJson(Show show) throws JSONException {
        JSONObject summary = new JSONObject().put("id", show.getShowId()).put("title", show.getTitle()).put("summary", show.getSummary()).put("cover_url", show.getCoverUrl()).put("episode_count", show.getEpisodeCount()).put("finished", show.isFinished()).put("metadata", show.getMetadata()).put("play_episode_id", show.getPlayEpisodeId());
        Intrinsics.checkNotNullExpressionValue(summary, "put(...)");
        return summary;
    }

    /**
     * Episodes are written in the list's order, which after parseDramaOrNull is ascending by
     * number. The drama key holds the main show's summary, which is the object parseDramaOrNull
     * requires.
     */
    public static final String dramaToJson(ShowDetail drama) throws JSONException {
        JSONArray episodesArray = new JSONArray();
        for (Episode episode : (List<Episode>) drama.getEpisodes()) {
            episodesArray.put(new JSONObject().put("id", episode.getId()).put("number", episode.getNumber()).put("available", episode.isAvailable()).put("source_title", episode.getSourceTitle()).put("line_id", episode.getLineId()).put("display_title", episode.getDisplayTitle()));
        }
        JSONArray relatedArray = new JSONArray();
        Iterator<Show> it = drama.getRelated().iterator();
        while (it.hasNext()) {
            relatedArray.put(summaryToJson(it.next()));
        }
        String string = new JSONObject().put("drama", summaryToJson(drama.getShow())).put("episodes", episodesArray).put("related", relatedArray).toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * total and has_more are written from the page as they are, so a total that was defaulted when
     * parsing is written back as an explicit number.
     */
    public static final String dramaPageToJson(ShowPage page) throws JSONException {
        JSONArray itemsArray = new JSONArray();
        Iterator<Show> it = page.getItems().iterator();
        while (it.hasNext()) {
            itemsArray.put(summaryToJson(it.next()));
        }
        String string = new JSONObject().put("items", itemsArray).put("has_more", page.getHasMore()).put("total", page.getTotal()).toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    public static Pair resolveVipLevel$default(JSONObject user, JSONObject entitlements, long now, int mask, Object marker) {
        // bit 4 marks the current time (in seconds) as the default for now
        if ((mask & 4) != 0) {
            // Divided by 1000 so that now is in epoch seconds, the same unit as the expires_at and
            // server_time values it stands in for.
            now = System.currentTimeMillis() / 1000;
        }
        return resolveVipLevel(user, entitlements, now);
    }

    /**
     * Returns a pair of whether 4K is unlocked and the label to show. An entitlements object,
     * either passed in or taken from user.entitlements, decides the result whenever its code is
     * non-empty after processing. Only when there is no such code are the user's svip and vip
     * flags and level strings checked.
     */
    public static final Pair<Boolean, String> resolveVipLevel(JSONObject user, JSONObject entitlements, long now) {
        boolean isSvip;
        String label;
        String entitledLabel;
        if (entitlements == null && user != null) {
            entitlements = user.optJSONObject("entitlements");
        }
        if (entitlements != null) {
            String code = entitlements.optString("code");
            Intrinsics.checkNotNullExpressionValue(code, "optString(...)");
            String lowerCode = StringsKt.trim(code).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCode, "toLowerCase(...)");
            if (((CharSequence) lowerCode).length() > 0) {
                long expiresAt = entitlements.optLong("expires_at", 0L);
                long serverTime = entitlements.optLong("server_time", 0L);
                // Without a positive server_time, the caller's now serves as the clock.
                if (serverTime <= 0) {
                    serverTime = now;
                }
                // The code ordinary is never entitled. Any other code lapses when expires_at is at
                // or before the clock, so a missing expires_at, read as 0, counts as expired. For
                // example, expires_at 1000 with server_time 999 is active, while 1000 with 1000 is
                // expired.
                boolean expired = Intrinsics.areEqual(lowerCode, "ordinary") || expiresAt <= serverTime;
                if (expired) {
                    entitledLabel = "普通会员";
                } else {
                    // StringsKt.I is checked against svip on the lowercased code to choose between the
                    // SVIP label and the plain VIP label.
                    if (StringsKt.contains((CharSequence) lowerCode, (CharSequence) "svip", false)) {
                        entitledLabel = "SVIP 4K 已解锁";
                    } else {
                        entitledLabel = "4K VIP 已解锁";
                    }
                }
                // The boolean is the negation of expired, so it is true only together with one of
                // the two unlocked labels.
                return TuplesKt.to(Boolean.valueOf(!expired), entitledLabel);
            }
        }
        // Fallback path. user may be null, in which case every check below is false and the result
        // is the ordinary-member pair.
        String levelCode = user != null ? user.optString("level_code") : null;
        String trimmedLevelCode = StringsKt.trim(levelCode == null ? "" : levelCode).toString();
        Locale root = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(root, "ROOT");
        String lowerLevelCode = trimmedLevelCode.toLowerCase(root);
        Intrinsics.checkNotNullExpressionValue(lowerLevelCode, "toLowerCase(...)");
        String memberLevel = user != null ? user.optString("member_level") : null;
        String lowerMemberLevel = StringsKt.trim(memberLevel != null ? memberLevel : "").toString().toLowerCase(root);
        Intrinsics.checkNotNullExpressionValue(lowerMemberLevel, "toLowerCase(...)");
        // SVIP holds if svip or is_svip is true, or if level_code or member_level equals svip
        // after lowercasing, so a value such as SVIP also matches.
        if ((user == null || !user.optBoolean("svip", false)) && ((user == null || !user.optBoolean("is_svip", false)) && !Intrinsics.areEqual(lowerLevelCode, "svip") && !Intrinsics.areEqual(lowerMemberLevel, "svip"))) {
            isSvip = false;
        } else {
            isSvip = true;
        }
        // SVIP implies VIP, so an SVIP user enters this branch even without any vip flag and gets
        // the SVIP label.
        if (isSvip || ((user != null && user.optBoolean("vip", false)) || ((user != null && user.optBoolean("is_vip", false)) || Intrinsics.areEqual(lowerLevelCode, "vip") || Intrinsics.areEqual(lowerMemberLevel, "vip")))) {
            if (isSvip) {
                label = "SVIP 4K 已解锁";
            } else {
                label = "4K VIP 已解锁";
            }
            return TuplesKt.to(Boolean.TRUE, label);
        }
        return TuplesKt.to(Boolean.FALSE, "普通会员");
    }

    /**
     * time and now are epoch seconds. A time that is zero or negative gives an empty string, which
     * parseTimeLabel replaces with its own fallback label.
     */
    public static final String formatRelativeTime(long time, long now, TimeZone timeZone) {
        String pattern;
        Intrinsics.checkNotNullParameter(timeZone, "timeZone");
        if (time <= 0) {
            return "";
        }
        // values this large are milliseconds; convert to seconds
        if (time > 10000000000L) {
            // 10^10 seconds is centuries ahead, so any larger value is read as milliseconds; for
            // example 1700000000123 becomes 1700000000, since the division truncates.
            time /= 1000;
        }
        long elapsed = now - time;
        // A negative elapsed value, meaning a time after now, matches none of the buckets and
        // falls through to the date format.
        if (0 <= elapsed && elapsed < 60) {
            return "刚刚";
        }
        if (60 <= elapsed && elapsed < 3600) {
            // Division truncates, so an elapsed value of 150 seconds shows as 2 minutes and 3599
            // shows as 59 minutes.
            return (elapsed / 60) + "分钟前";
        }
        if (3600 <= elapsed && elapsed < 86400) {
            return (elapsed / 3600) + "小时前";
        }
        if (86400 <= elapsed && elapsed < 604800) {
            // The day bucket stops below 604800 seconds, which is 7 × 86400, so anything a week
            // old or older is shown as a date.
            return (elapsed / 86400) + "天前";
        }
        Calendar calendar = Calendar.getInstance(timeZone);
        long timeMillis = time * 1000;
        calendar.setTimeInMillis(timeMillis);
        Calendar nowCalendar = Calendar.getInstance(timeZone);
        nowCalendar.setTimeInMillis(now * 1000);
        // Field 1 is Calendar.YEAR. When both instants fall in the same year in the given zone,
        // the year is left out of the pattern.
        if (calendar.get(1) == nowCalendar.get(1)) {
            pattern = "MM-dd";
        } else {
            pattern = "yyyy-MM-dd";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.CHINA);
        // Uses the same zone as the two calendars, so the year test and the printed date agree
        // near the start or end of a year.
        simpleDateFormat.setTimeZone(timeZone);
        String formatted = simpleDateFormat.format(new Date(timeMillis));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
        return formatted;
    }

    /**
     * Builds one session per item in list order. The id comes from session_id, or from id when
     * StringsKt.s holds for session_id. A missing device name is derived from the platform. An item is
     * dropped only when StringsKt.s holds for both sessionId and the resolved deviceName.
     */
    public static final List<OnlineDeviceSession> parseSessions(JSONObject resp) {
        Intrinsics.checkNotNullParameter(resp, "resp");
        Iterable<JSONObject> items = ApiHelpersKt.toJsonObjectList(resp.optJSONArray("items"));
        ArrayList sessions = new ArrayList();
        for (JSONObject sessionJson : items) {
            String rawSessionId = sessionJson.optString("session_id");
            if (StringsKt.isBlank(rawSessionId)) {
                rawSessionId = sessionJson.optString("id");
            }
            Intrinsics.checkNotNullExpressionValue(rawSessionId, "ifBlank(...)");
            String sessionId = StringsKt.trim(rawSessionId).toString();
            String rawPlatform = sessionJson.optString("platform");
            Intrinsics.checkNotNullExpressionValue(rawPlatform, "optString(...)");
            String platform = StringsKt.trim(rawPlatform).toString();
            String rawDeviceName = sessionJson.optString("device_name");
            Intrinsics.checkNotNullExpressionValue(rawDeviceName, "optString(...)");
            String deviceName = StringsKt.trim(rawDeviceName).toString();
            if (StringsKt.isBlank(deviceName)) {
                // Lowercasing with Locale.ROOT makes the platform match case-insensitive and
                // independent of the device's language. For example, ANDROID_TV gives Android TV,
                // and an unlisted platform such as ios becomes the device name itself.
                String platformKey = platform.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(platformKey, "toLowerCase(...)");
                switch (platformKey) {
                    case "android":
                        deviceName = "Android 手机";
                        break;
                    case "android_tv":
                        deviceName = "Android TV";
                        break;
                    case "windows":
                        deviceName = "Windows PC";
                        break;
                    default:
                        if (StringsKt.isBlank(platform)) {
                            deviceName = "未知设备";
                        } else {
                            deviceName = platform;
                        }
                        break;
                }
            }
            OnlineDeviceSession onlineDeviceSession;
            if (StringsKt.isBlank(sessionId) && StringsKt.isBlank(deviceName)) {
                onlineDeviceSession = null;
            } else {
                String rawLoginMethod = sessionJson.optString("login_method");
                Intrinsics.checkNotNullExpressionValue(rawLoginMethod, "optString(...)");
                String loginMethod = StringsKt.trim(rawLoginMethod).toString();
                boolean current = sessionJson.optBoolean("current", false);
                // last_active_at falls back to created_at, and then to 0 when neither is present.
                long lastActiveAt = sessionJson.optLong("last_active_at", sessionJson.optLong("created_at", 0L));
                onlineDeviceSession = new OnlineDeviceSession(sessionId, platform, deviceName, loginMethod, current, lastActiveAt);
            }
            if (onlineDeviceSession != null) {
                sessions.add(onlineDeviceSession);
            }
        }
        return sessions;
    }

    /**
     * Returns the first positive numeric value found under stars, score or rating. Keys that are
     * missing or null are skipped, and so are values where optDouble gives NaN or that are not
     * above zero; 0 means no rating. For example, {stars: 0, score: 4.5} gives 4.5.
     */
    public static final double parseRating(JSONObject review) {
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"stars", "score", "rating"})) {
            if (review.has(key) && !review.isNull(key)) {
                double value = review.optDouble(key, Double.NaN);
                if (!Double.isNaN(value) && value > 0.0d) {
                    return value;
                }
            }
        }
        return 0.0d;
    }

    /**
     * Bit 2 defaults now to the current epoch seconds, and bit 4 defaults timeZone to the system
     * default zone.
     */
    public static List parseComments$default(JSONObject resp, long now, TimeZone timeZone, int mask, Object marker) {
        if ((mask & 2) != 0) {
            now = System.currentTimeMillis() / 1000;
        }
        if ((mask & 4) != 0) {
            timeZone = TimeZone.getDefault();
            Intrinsics.checkNotNullExpressionValue(timeZone, "getDefault(...)");
        }
        return parseComments(resp, now, timeZone);
    }

    /**
     * Each item becomes a CommentRow unless its text ends up empty; text comes from body, or from
     * content when StringsKt.s holds for body. The author is the top-level nickname, then
     * author.nickname, then a fixed placeholder name. Likes come from like_count, then likes, then
     * 0; replies come from reply_count or 0.
     */
    public static final List<CommentRow> parseComments(JSONObject resp, long now, TimeZone timeZone) {
        String author;
        CommentRow commentRow;
        Intrinsics.checkNotNullParameter(resp, "resp");
        Intrinsics.checkNotNullParameter(timeZone, "timeZone");
        Iterable<JSONObject> items = ApiHelpersKt.toJsonObjectList(resp.optJSONArray("items"));
        ArrayList comments = new ArrayList();
        for (JSONObject commentJson : items) {
            String body = commentJson.optString("body");
            if (StringsKt.isBlank(body)) {
                body = commentJson.optString("content");
            }
            Intrinsics.checkNotNullExpressionValue(body, "ifBlank(...)");
            String content = StringsKt.trim(body).toString();
            // An empty comment produces no row; the null is filtered out below, so the returned
            // list can be shorter than items.
            if (content.length() == 0) {
                commentRow = null;
            } else {
                String nickname = commentJson.optString("nickname");
                if (StringsKt.isBlank(nickname)) {
                    JSONObject authorJson = commentJson.optJSONObject("author");
                    if (authorJson == null || (author = authorJson.optString("nickname")) == null) {
                        author = "";
                    }
                } else {
                    author = nickname;
                }
                if (StringsKt.isBlank(author)) {
                    author = "星空观众";
                }
                String id = commentJson.optString("id");
                Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
                Intrinsics.checkNotNull(author);
                // The time label comes from parseTimeLabel with the same now and timeZone, so all
                // rows in one call use a single clock.
                commentRow = new CommentRow(id, author, content, parseTimeLabel(commentJson, now, timeZone), commentJson.optInt("like_count", commentJson.optInt("likes", 0)), commentJson.optInt("reply_count", 0));
            }
            if (commentRow != null) {
                comments.add(commentRow);
            }
        }
        return comments;
    }

    /**
     * Same defaults as parseComments$default: bit 2 supplies now and bit 4 supplies timeZone.
     */
    public static List parseReviews$default(JSONObject resp, long now, TimeZone timeZone, int mask, Object marker) {
        if ((mask & 2) != 0) {
            now = System.currentTimeMillis() / 1000;
        }
        if ((mask & 4) != 0) {
            timeZone = TimeZone.getDefault();
            Intrinsics.checkNotNullExpressionValue(timeZone, "getDefault(...)");
        }
        return parseReviews(resp, now, timeZone);
    }

    /**
     * Follows parseComments, but the text also falls back to summary after content, the
     * placeholder author is different, and each row carries a processed title and parseRating's
     * score instead of like and reply counts.
     */
    public static final List<TvReviewRow> parseReviews(JSONObject resp, long now, TimeZone timeZone) {
        String author;
        TvReviewRow tvReviewRow;
        Intrinsics.checkNotNullParameter(resp, "resp");
        Intrinsics.checkNotNullParameter(timeZone, "timeZone");
        Iterable<JSONObject> items = ApiHelpersKt.toJsonObjectList(resp.optJSONArray("items"));
        ArrayList reviews = new ArrayList();
        for (JSONObject reviewJson : items) {
            String body = reviewJson.optString("body");
            if (StringsKt.isBlank(body)) {
                body = reviewJson.optString("content");
            }
            if (StringsKt.isBlank(body)) {
                body = reviewJson.optString("summary");
            }
            Intrinsics.checkNotNullExpressionValue(body, "ifBlank(...)");
            String content = StringsKt.trim(body).toString();
            if (content.length() == 0) {
                tvReviewRow = null;
            } else {
                String nickname = reviewJson.optString("nickname");
                if (StringsKt.isBlank(nickname)) {
                    JSONObject authorJson = reviewJson.optJSONObject("author");
                    if (authorJson == null || (author = authorJson.optString("nickname")) == null) {
                        author = "";
                    }
                } else {
                    author = nickname;
                }
                if (StringsKt.isBlank(author)) {
                    author = "特约影评";
                }
                String id = reviewJson.optString("id");
                Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
                Intrinsics.checkNotNull(author);
                String title = reviewJson.optString("title");
                Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                // The rating is 0 when parseRating finds no positive value, and a missing title
                // becomes an empty string.
                tvReviewRow = new TvReviewRow(id, author, StringsKt.trim(title).toString(), content, parseRating(reviewJson), parseTimeLabel(reviewJson, now, timeZone));
            }
            if (tvReviewRow != null) {
                reviews.add(tvReviewRow);
            }
        }
        return reviews;
    }

    /**
     * Returns the URL to show together with the configured default. A positive avatar id is looked
     * up in avatarConfig.items. Matching items whose url is empty after processing are passed
     * over, and the search stops at the first non-empty one. For example, avatar 3 with items
     * [{id:3,url:''},{id:3,url:'b'}] gives b. When nothing matches, user.avatar_url is tried next,
     * and then the default.
     */
    public static final Pair<String, String> parseAvatar(JSONObject user, JSONObject avatarConfig) {
        String rawDefaultUrl = avatarConfig != null ? avatarConfig.optString("default_url") : null;
        String defaultUrl = StringsKt.trim(rawDefaultUrl == null ? "" : rawDefaultUrl).toString();
        int avatarId = user != null ? user.optInt("avatar", 0) : 0;
        String avatarUrl = "";
        JSONArray avatarItems;
        if (avatarId > 0 && avatarConfig != null && (avatarItems = avatarConfig.optJSONArray("items")) != null) {
            int length = avatarItems.length();
            for (int i = 0; i < length; i++) {
                JSONObject avatarItem = avatarItems.optJSONObject(i);
                // optInt falls back to -1, so items without an id never match, because avatarId is
                // positive here.
                if (avatarItem != null && avatarItem.optInt("id", -1) == avatarId) {
                    String url = avatarItem.optString("url");
                    Intrinsics.checkNotNullExpressionValue(url, "optString(...)");
                    avatarUrl = StringsKt.trim(url).toString();
                    if (avatarUrl.length() > 0) {
                        break;
                    }
                }
            }
        }
        if (avatarUrl.length() == 0) {
            String rawAvatarUrl = user != null ? user.optString("avatar_url") : null;
            avatarUrl = StringsKt.trim(rawAvatarUrl != null ? rawAvatarUrl : "").toString();
        }
        // The default URL is always returned as the second element, even when it also fills the
        // first.
        return TuplesKt.to(avatarUrl.length() == 0 ? defaultUrl : avatarUrl, defaultUrl);
    }

    /**
     * Prefers text the server already formatted, first created_at_text and then time_text.
     * Otherwise it formats created_at relatively. When StringsKt.s holds for that result, a fixed recent
     * label is returned; this covers a created_at that is missing or not positive, for which
     * formatRelativeTime returns an empty string.
     */
    public static final String parseTimeLabel(JSONObject item, long now, TimeZone timeZone) {
        String createdAtText = item.optString("created_at_text");
        Intrinsics.checkNotNullExpressionValue(createdAtText, "optString(...)");
        String label = StringsKt.trim(createdAtText).toString();
        if (StringsKt.isBlank(label)) {
            String timeText = item.optString("time_text");
            Intrinsics.checkNotNullExpressionValue(timeText, "optString(...)");
            label = StringsKt.trim(timeText).toString();
        }
        if (label.length() > 0) {
            return label;
        }
        String relativeTime = formatRelativeTime(item.optLong("created_at", 0L), now, timeZone);
        if (StringsKt.isBlank(relativeTime)) {
            return "近期";
        }
        return relativeTime;
    }
}
