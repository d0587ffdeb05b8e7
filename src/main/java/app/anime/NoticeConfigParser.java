/*
 * Turns an optional JSON config into an Editions value: a revision plus an EditionAvailability for
 * each of three sections, each read by parseNotice.
 */
package app.anime;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public abstract class NoticeConfigParser {

    public static final Editions parseNotices(JSONObject json, boolean betaOptedOut) throws JSONException {
        // A null json gives revision 0 and every section its default, and betaOptedOut changes
        // only the international default. A non-null json missing mainland or international throws
        // JSONException.
        return new Editions(json != null ? json.getLong("revision") : 0L, parseNotice(json, "mainland", true), parseNotice(json, "international", !betaOptedOut), parseNotice(json, "anime", true));
    }

    // The "anime" section is optional; the other sections must be present when a config is given.
    public static final EditionAvailability parseNotice(JSONObject root, String edition, boolean defaultEnabled) throws JSONException {
        EditionAvailability it;
        JSONObject nodeJsonObjectOrNull = (!Intrinsics.areEqual(edition, "anime") || (root != null && root.has(edition))) ? root != null ? root.getJSONObject(edition) : null : null;
        if (nodeJsonObjectOrNull == null) {
            return new EditionAvailability(defaultEnabled, null, 2, null);
        }
        String notice = nodeJsonObjectOrNull.optString("notice");
        Intrinsics.checkNotNull(notice);
        // A notice longer than 1000 code points is rejected, and a missing "enabled" throws
        // JSONException.
        if (notice.codePointCount(0, notice.length()) > 1000) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        it = new EditionAvailability(nodeJsonObjectOrNull.getBoolean("enabled"), notice);
        return it;
    }
}
