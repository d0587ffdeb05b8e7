/*
 * Holds danmaku display settings as an immutable value: an enabled switch, an opacity percentage,
 * a display area and a font size. Changes go through copy or copy$default, which build a new
 * instance rather than altering this one. A second constructor takes a bit mask to fill in
 * defaults, which gives a starting configuration of enabled, 85 percent, HALF area and MEDIUM
 * font.
 */
package app.tv;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DanmakuSettings {

    public final DanmakuArea area;
    public final DanmakuSize fontSize;
    public final boolean enabled;
    public final int opacityPercent;

    public DanmakuSettings(boolean enabled, int opacityPercent, DanmakuArea area, DanmakuSize fontSize) {
        Intrinsics.checkNotNullParameter(area, "area");
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        this.enabled = enabled;
        // No range check happens here, so any int is stored as opacityPercent.
        this.opacityPercent = opacityPercent;
        this.area = area;
        this.fontSize = fontSize;
    }

    /**
     * Each set bit keeps this instance's value instead of the argument (1 enabled, 2
     * opacityPercent, 4 area, 8 fontSize). For example, mask 13 keeps enabled, area and fontSize
     * and changes only opacityPercent.
     */
    public static DanmakuSettings copy$default(DanmakuSettings danmakuSettings, boolean enabled, int opacityPercent, DanmakuArea area, DanmakuSize fontSize, int mask, Object unused) {
        if ((mask & 1) != 0) {
            enabled = danmakuSettings.enabled;
        }
        if ((mask & 2) != 0) {
            opacityPercent = danmakuSettings.opacityPercent;
        }
        if ((mask & 4) != 0) {
            area = danmakuSettings.area;
        }
        if ((mask & 8) != 0) {
            fontSize = danmakuSettings.fontSize;
        }
        return danmakuSettings.copy(enabled, opacityPercent, area, fontSize);
    }

    public final DanmakuSettings copy(boolean enabled, int opacityPercent, DanmakuArea area, DanmakuSize fontSize) {
        Intrinsics.checkNotNullParameter(area, "area");
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        return new DanmakuSettings(enabled, opacityPercent, area, fontSize);
    }

    public final DanmakuArea getArea() {
        return this.area;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final DanmakuSize getFontSize() {
        return this.fontSize;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DanmakuSettings)) {
            return false;
        }
        DanmakuSettings danmakuSettings = (DanmakuSettings) obj;
        if (this.enabled != danmakuSettings.enabled) {
            return false;
        }
        if (this.opacityPercent != danmakuSettings.opacityPercent) {
            return false;
        }
        // area and fontSize are compared with ==, so two settings match only when they hold the
        // same area and fontSize objects.
        if (this.area != danmakuSettings.area) {
            return false;
        }
        return this.fontSize == danmakuSettings.fontSize;
    }

    public final int getOpacityPercent() {
        return this.opacityPercent;
    }

    @Override
    public int hashCode() {
        // opacityPercent is added to the hash as its raw int value, with the other fields mixed in
        // by the 31 multiplier.
        return (((((Boolean.hashCode(this.enabled) * 31) + this.opacityPercent) * 31) + this.area.hashCode()) * 31) + this.fontSize.hashCode();
    }

    @Override
    public String toString() {
        boolean enabled = this.enabled;
        int opacityPercent = this.opacityPercent;
        DanmakuArea area = this.area;
        DanmakuSize fontSize = this.fontSize;
        return "TvDanmakuSettings(enabled=" + enabled + ", opacityPercent=" + opacityPercent + ", area=" + area + ", fontSize=" + fontSize + ")";
    }

    /**
     * Default-argument constructor: each set bit substitutes a default (1 enabled true, 2 opacity
     * 85, 4 DanmakuArea.HALF, 8 DanmakuSize.MEDIUM). Mask 15 yields the full default set whatever
     * the arguments are.
     */
    public DanmakuSettings(boolean enabled, int opacityPercent, DanmakuArea area, DanmakuSize fontSize, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? true : enabled, (mask & 2) != 0 ? 85 : opacityPercent, (mask & 4) != 0 ? DanmakuArea.HALF : area, (mask & 8) != 0 ? DanmakuSize.MEDIUM : fontSize);
    }
}
