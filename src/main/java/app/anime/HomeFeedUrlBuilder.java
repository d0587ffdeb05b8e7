/*
 * Builds the relative home-feed request path. Page, a fixed page size, channel and seed come
 * first. appendParam then adds repeated exclude, feedback, interest and recent parameters and
 * drops any that would exceed its length budget. encodeValue percent-encodes every caller-supplied
 * value.
 */
package app.anime;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class HomeFeedUrlBuilder {
    public static final String buildHomeUrl(int page, String channel, String seed, Map interests, Set excluded, Map feedback, Map recent) throws UnsupportedEncodingException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(channel, "channel");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(seed, "seed");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(interests, "interests");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(excluded, "excluded");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(feedback, "feedback");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(recent, "recent");
        String path = "/api/v1/home?page=" + page + "&page_size=6&channel_id=" + HomeFeedUrlBuilder.encodeValue(channel) + "&seed=" + HomeFeedUrlBuilder.encodeValue(seed);
        // The fixed part may be at most 256 characters; a long channel or seed fails here with
        // IllegalArgumentException.
        if (path.length() > 256) throw new IllegalArgumentException("Failed requirement.");
        StringBuilder query = new StringBuilder();
        // Elements of excluded are cast to String inside appendParam, so a non-String element
        // throws ClassCastException.
        HomeFeedUrlBuilder.appendParam(query, "exclude", kotlin.collections.CollectionsKt.take((Iterable)excluded, 100));
        Iterable feedbackEntries = kotlin.collections.CollectionsKt.take((Iterable)feedback.entrySet(), 30);
        Collection feedbackValues = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(feedbackEntries, 10));
        for (Map.Entry entry : (Iterable<Map.Entry>)feedbackEntries) {
            // Each map entry becomes key:value before encoding, so the colon is sent as %3A.
            feedbackValues.add(entry.getKey() + ":" + entry.getValue());
        }
        HomeFeedUrlBuilder.appendParam(query, "feedback", feedbackValues);
        Iterable interestEntries = kotlin.collections.CollectionsKt.take((Iterable)interests.entrySet(), 30);
        Collection interestValues = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(interestEntries, 10));
        for (Map.Entry entry : (Iterable<Map.Entry>)interestEntries) {
            interestValues.add(entry.getKey() + ":" + entry.getValue());
        }
        HomeFeedUrlBuilder.appendParam(query, "interest", interestValues);
        Iterable recentEntries = kotlin.collections.CollectionsKt.take((Iterable)recent.entrySet(), 100);
        Collection recentValues = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(recentEntries, 10));
        for (Map.Entry entry : (Iterable<Map.Entry>)recentEntries) {
            recentValues.add(entry.getKey() + ":" + entry.getValue());
        }
        HomeFeedUrlBuilder.appendParam(query, "recent", recentValues);
        return path + query;
    }

    /**
     * Uses continue rather than break, so a later, shorter parameter can still fit. With the
     * 256-character base, the whole path stays within 6138 characters.
     */
    public static final void appendParam(StringBuilder builder, String name, Iterable values) throws UnsupportedEncodingException {
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            String param = "&" + name + "=" + HomeFeedUrlBuilder.encodeValue((String)iterator.next());
            // Parameters that would push the query past the length limit are skipped.
            if (builder.length() + param.length() > 5882) continue;
            builder.append(param);
        }
    }

    public static final String encodeValue(String value) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(value, "UTF-8");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(encoded, "encode(...)");
        // URLEncoder writes spaces as + and a literal plus as %2B, so every + here comes from a
        // space; a b:c encodes as a+b%3Ac before this call.
        return kotlin.text.StringsKt.replace(encoded, "+", "%20", false);
    }
}
