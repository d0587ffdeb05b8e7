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
        r3.o_2.e(channels, "channels");
        List result = e3.q_2.c();
        if (channels.getAnime()) {
            result.add(ContentType.ANIME);
        }
        if (channels.getMainland()) {
            result.add(ContentType.MAINLAND);
        }
        if (channels.getInternational()) {
            result.add(ContentType.INTERNATIONAL);
        }
        return e3.q_2.a(result);
    }

    /**
     * Keeps current if it is enabled, otherwise takes the first enabled channel. For example,
     * current MAINLAND with mainland off and international on returns INTERNATIONAL.
     */
    public final ContentType coerceChannel(ContentType current, ChannelAvailability channels) {
        ContentType first;
        r3.o_2.e(current, "current");
        r3.o_2.e(channels, "channels");
        List enabled = enabledChannels(channels);
        if (enabled.contains(current)) {
            return current;
        }
        ContentType contentType = (ContentType) e3.z_2.T(enabled);
        // When e3.z_2.T gives null, ANIME is returned without checking whether it is enabled.
        if (contentType != null) {
            first = contentType;
        } else {
            first = ContentType.ANIME;
        }
        return first;
    }
}
