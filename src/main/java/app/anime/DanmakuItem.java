/*
 * Holds one danmaku comment and builds it from a JSON object. Companion.fromJson reads and
 * validates the required id and position_ms, normalizes the optional color and font size, and has
 * the badge and author parsers read the same whole object. Any failure inside it propagates
 * unchanged. The constructor only rejects null references other than the badge, so the format and
 * range rules hold only for items that fromJson builds.
 */
package app.anime;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import org.json.JSONObject;

public final class DanmakuItem {
    public final DanmakuAuthor author;
    public final InteractionBadge badge;
    public final String color;
    /**
     * When built by fromJson, this is true only for REGISTERED authors whose JSON sets vip.
     */
    public final boolean vip;
    public static final Companion companion = new Companion(null);
    public final String id;
    public final String nickname;
    /**
     * From fromJson this is always between 0 and 86,400,000 inclusive, which is up to 24 hours.
     */
    public final long positionMs;
    public final String text;
    /**
     * Clamped to 16..32 by fromJson. The constructor itself accepts any value.
     */
    public final int fontSize;

    public DanmakuItem(String id, String text, long positionMs, String color, int fontSize, String nickname, boolean vip, InteractionBadge interactionBadge, DanmakuAuthor author) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(color, "color");
        Intrinsics.checkNotNullParameter(nickname, "nickname");
        Intrinsics.checkNotNullParameter(author, "author");
        this.id = id;
        this.text = text;
        this.positionMs = positionMs;
        this.color = color;
        this.fontSize = fontSize;
        this.nickname = nickname;
        this.vip = vip;
        this.badge = interactionBadge;
        this.author = author;
    }

    public final String getColor() {
        return this.color;
    }

    public final String getId() {
        return this.id;
    }

    public final long getPositionMs() {
        return this.positionMs;
    }

    public final String getText() {
        return this.text;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DanmakuItem)) return false;
        DanmakuItem danmakuItem = (DanmakuItem) obj;
        if (!Intrinsics.areEqual(this.id, danmakuItem.id)) return false;
        if (!Intrinsics.areEqual(this.text, danmakuItem.text)) return false;
        if (this.positionMs != danmakuItem.positionMs) return false;
        if (!Intrinsics.areEqual(this.color, danmakuItem.color)) return false;
        if (this.fontSize != danmakuItem.fontSize) return false;
        if (!Intrinsics.areEqual(this.nickname, danmakuItem.nickname)) return false;
        if (this.vip != danmakuItem.vip) return false;
        if (!Intrinsics.areEqual(this.badge, danmakuItem.badge)) return false;
        // The author is compared by reference, not by equals.
        return this.author == danmakuItem.author;
    }

    public int hashCode() {
        int result = ((((((((((((this.id.hashCode() * 31) + this.text.hashCode()) * 31) + Long.hashCode(this.positionMs)) * 31) + this.color.hashCode()) * 31) + this.fontSize) * 31) + this.nickname.hashCode()) * 31) + Boolean.hashCode(this.vip)) * 31;
        InteractionBadge interactionBadge = this.badge;
        // A null badge contributes 0, so items without a badge still hash consistently with
        // equals.
        return ((result + (interactionBadge == null ? 0 : interactionBadge.hashCode())) * 31) + this.author.hashCode();
    }

    public String toString() {
        String id = this.id;
        String text = this.text;
        long positionMs = this.positionMs;
        String color = this.color;
        int fontSize = this.fontSize;
        String nickname = this.nickname;
        boolean vip = this.vip;
        InteractionBadge interactionBadge = this.badge;
        DanmakuAuthor danmakuAuthor = this.author;
        return "DanmakuItem(id=" + id + ", text=" + text + ", positionMs=" + positionMs + ", color=" + color + ", fontSize=" + fontSize + ", nickname=" + nickname + ", vip=" + vip + ", badge=" + interactionBadge + ", author=" + danmakuAuthor + ")";
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        public final DanmakuItem fromJson(JSONObject value) {
            try {
                Intrinsics.checkNotNullParameter(value, "value");
                // getString and getLong throw if the key is absent or cannot be converted, so id
                // and position_ms are mandatory.
                String id = value.getString("id");
                long positionMs = value.getLong("position_ms");
                Intrinsics.checkNotNull(id);
                // The whole id must be exactly 32 lowercase hex characters. An uppercase hex id or
                // a 31-character id fails here.
                if (!new Regex("[a-f0-9]{32}").matches(id)) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                // The upper bound is exclusive at 86,400,001. A value of 86,400,000 passes, while
                // -1 or 86,400,001 throws.
                if (!(0 <= positionMs && positionMs < 86400001)) {
                    throw new IllegalArgumentException("Failed requirement.".toString());
                }
                String text = value.getString("body");
                Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                // optString yields an empty string for a missing key, which fails the pattern
                // below and so falls back to white.
                String colorValue = value.optString("color");
                Intrinsics.checkNotNull(colorValue);
                // Only the six-digit form with # is kept. For example, "#ff0000" stays as it is,
                // while "#fff" or "red" becomes "#FFFFFF".
                String color = new Regex("#[0-9A-Fa-f]{6}").matches(colorValue) ? colorValue : null;
                if (color == null) {
                    color = "#FFFFFF";
                }
                // A missing font_size defaults to 24. Out-of-range values are clamped, so 40
                // becomes 32 and 10 becomes 16.
                int fontSize = RangesKt.coerceIn(value.optInt("font_size", 24), 16, 32);
                String nickname = value.optString("nickname");
                Intrinsics.checkNotNullExpressionValue(nickname, "optString(...)");
                // optBoolean is false when vip is absent. The author parser runs twice on the same
                // object: once for the vip check and once for the stored author.
                return new DanmakuItem(id, text, positionMs, color, fontSize, nickname, value.optBoolean("vip") && DanmakuAuthor.parser.fromJson(value) == DanmakuAuthor.REGISTERED, InteractionBadge.Companion.parse(value), DanmakuAuthor.parser.fromJson(value));
            } catch (Throwable thrown) {
                // Every throwable, including the IllegalArgumentException from the checks above,
                // leaves unchanged and unwrapped.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows checked JSON exceptions without declaring them.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased and never checked, so the original throwable is thrown as it
            // is. The declared return type only lets callers write throw in front of the call.
            throw (T) thrown;
        }
    }
}
