/*
 * Turns a ChannelAvailability into the ordered list of enabled content channels, and keeps a
 * current selection valid against that list. coerceChannel builds on enabledChannels, so the fixed
 * order ANIME, MAINLAND, INTERNATIONAL also decides which channel replaces a disabled one.
 */
package app.tv;

import java.util.List;

public final class ChannelSelector {
    public static final ChannelSelector INSTANCE = new ChannelSelector();

    public final List<ContentType> enabledChannels(ChannelAvailability channels) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(channels, "channels");
        List result = kotlin.collections.CollectionsKt.createListBuilder();
        if (channels.getAnime()) {
            result.add(ContentType.ANIME);
        }
        if (channels.getMainland()) {
            result.add(ContentType.MAINLAND);
        }
        if (channels.getInternational()) {
            result.add(ContentType.INTERNATIONAL);
        }
        return kotlin.collections.CollectionsKt.build(result);
    }

    /**
     * Keeps current if it is enabled, otherwise takes the first enabled channel. For example,
     * current MAINLAND with mainland off and international on returns INTERNATIONAL.
     */
    public final ContentType coerceChannel(ContentType current, ChannelAvailability channels) {
        ContentType first;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(current, "current");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(channels, "channels");
        List enabled = enabledChannels(channels);
        if (enabled.contains(current)) {
            return current;
        }
        ContentType contentType = (ContentType) kotlin.collections.CollectionsKt.firstOrNull(enabled);
        // When kotlin.collections.CollectionsKt.T gives null, ANIME is returned without checking whether it is enabled.
        if (contentType != null) {
            first = contentType;
        } else {
            first = ContentType.ANIME;
        }
        return first;
    }
}
