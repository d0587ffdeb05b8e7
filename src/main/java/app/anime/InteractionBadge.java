/*
 * Builds an optional display badge with a text and a color from a JSON object. Companion.parse
 * reads the fields only when DanmakuAuthor reports REGISTERED. create then applies the rules: a VIP
 * default when no text or color is given, and otherwise a short visible text and a #RRGGBB color,
 * or no badge.
 */
package app.anime;

import org.json.JSONObject;

public final class InteractionBadge {

    public static final Companion Companion = new Companion();

    public final String text;

    public final String color;



    public InteractionBadge(String text, String color) {

        this.text = text;
        this.color = color;

    }

    @Override
    public String toString() {

        String text = this.text;

        String color = this.color;

        StringBuilder sb = new StringBuilder("InteractionBadge(text=");

        sb.append(text);
        sb.append(", color=");

        sb.append(color);

        sb.append(")");

        return sb.toString();

    }

    @Override
    public int hashCode() {

        // text and color are assumed non-null; create never builds a badge with either one null.
        return (this.text.hashCode() * 31) + this.color.hashCode();

    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof InteractionBadge)) {

            return false;

        }

        InteractionBadge interactionBadge = (InteractionBadge) other;

        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.text, interactionBadge.text)) {

            return false;

        }

        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.color, interactionBadge.color)) {

            return false;

        }

        return true;

    }



    public static final class Companion {

        public Companion() {

        }

        public final InteractionBadge parse(JSONObject value) {

            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "value");

            String color = null;

            if (DanmakuAuthor.parser.fromJson(value) == DanmakuAuthor.REGISTERED) {

                // A missing key stays null; a present key that is not a string becomes empty.
                String text = !value.has("badge_text") ? null : ((value.opt("badge_text") instanceof String) ? (String) value.opt("badge_text") : "");

                // A missing badge_color stays null, while a present one that is not a string
                // becomes empty and then fails the color pattern in create.
                if (value.has("badge_color")) {

                    if (value.opt("badge_color") instanceof String) {

                        color = (String) value.opt("badge_color");

                    }

                    if (color == null) {

                        color = "";

                    }

                }

                return create(text, color, value.optBoolean("vip"));

            }

            return null;

        }

        public final InteractionBadge create(String text, String color, boolean vip) {

            // With neither field given, a vip flag gives the built-in VIP badge, and no flag gives
            // no badge.
            if (text == null && color == null) {

                if (!vip) {

                    return null;

                }

                return new InteractionBadge("VIP", "#FFD166");

            }

            // Returns null unless the text is non-null, fails kotlin.text.StringsKt.isBlank, equals the string built
            // from kotlin.text.StringsKt.trim of itself, has at most 8 code points and no invisible ones, and the
            // color matches # followed by six hex digits. For example, Top with #00ff00 passes,
            // and the same text with #00ff0 gives null.
            return (text == null || kotlin.text.StringsKt.isBlank(text) || !kotlin.jvm.internal.Intrinsics.areEqual(text, kotlin.text.StringsKt.trim(text).toString()) || text.codePointCount(0, text.length()) > 8 || text.codePoints().anyMatch(i -> isInvisible(i)) || color == null || !new kotlin.text.Regex("#[0-9A-Fa-f]{6}").matches(color)) ? null : new InteractionBadge(text, color);

        }

        /**
         * True for ISO control characters and for characters whose Character.getType value is 16.
         */
        public static final boolean isInvisible(int i) {

            return Character.isISOControl(i) || Character.getType(i) == 16;

        }

    }

}
