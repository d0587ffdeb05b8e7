package app.anime;

import org.json.JSONObject;

/** Kind of the author of a danmaku item, read from its author_type field; anything but "registered" is a guest. */
public enum DanmakuAuthor {
    GUEST,
    REGISTERED;

    public static final Parser parser = new Parser();

    public static final class Parser {
        public final DanmakuAuthor fromJson(JSONObject value) {
            return "registered".equals(value.optString("author_type")) ? REGISTERED : GUEST;
        }
    }
}
