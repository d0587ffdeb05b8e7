/*
 * Immutable bundle of playback and display preferences that SettingsRepository loads and saves as
 * a whole. Changes go through copy, which returns a new instance. Each reference argument is
 * passed to Intrinsics.e in both the constructor and copy. Equality, hashing and toString cover all five
 * fields.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;

public final class UserSettings {
    public final DecoderMode decoderMode;
    public final boolean autoNext;
    public final DanmakuSettings danmaku;
    /**
     * Stored as given. SettingsRepository.loadSettings supplies either a value that passed its
     * two-letter pattern or TW, but this class performs no check.
     */
    public final String intlMarket;
    public final String intlLocale;

    public UserSettings(DecoderMode decoderMode, boolean autoNext, DanmakuSettings danmaku, String intlMarket, String intlLocale) {
        Intrinsics.checkNotNullParameter(decoderMode, "decoderMode");
        Intrinsics.checkNotNullParameter(danmaku, "danmaku");
        Intrinsics.checkNotNullParameter(intlMarket, "intlMarket");
        Intrinsics.checkNotNullParameter(intlLocale, "intlLocale");
        this.decoderMode = decoderMode;
        this.autoNext = autoNext;
        this.danmaku = danmaku;
        this.intlMarket = intlMarket;
        this.intlLocale = intlLocale;
    }

    /**
     * A set mask bit keeps the current field: 1 decoder mode, 2 autoNext, 4 danmaku, 8 market, 16
     * locale. Mask 30 therefore changes only decoderMode. The obj argument is never read.
     */
    public static UserSettings copy$default(UserSettings userSettings, DecoderMode decoderMode, boolean autoNext, DanmakuSettings danmakuSettings, String intlMarket, String intlLocale, int mask, Object obj) {
        if ((mask & 1) != 0) {
            decoderMode = userSettings.decoderMode;
        }
        if ((mask & 2) != 0) {
            autoNext = userSettings.autoNext;
        }
        if ((mask & 4) != 0) {
            danmakuSettings = userSettings.danmaku;
        }
        if ((mask & 8) != 0) {
            intlMarket = userSettings.intlMarket;
        }
        if ((mask & 16) != 0) {
            intlLocale = userSettings.intlLocale;
        }
        return userSettings.copy(decoderMode, autoNext, danmakuSettings, intlMarket, intlLocale);
    }

    public final UserSettings copy(DecoderMode decoderMode, boolean autoNext, DanmakuSettings danmaku, String intlMarket, String intlLocale) {
        Intrinsics.checkNotNullParameter(decoderMode, "decoderMode");
        Intrinsics.checkNotNullParameter(danmaku, "danmaku");
        Intrinsics.checkNotNullParameter(intlMarket, "intlMarket");
        Intrinsics.checkNotNullParameter(intlLocale, "intlLocale");
        return new UserSettings(decoderMode, autoNext, danmaku, intlMarket, intlLocale);
    }

    public final boolean isAutoNext() {
        return this.autoNext;
    }

    public final DanmakuSettings getDanmaku() {
        return this.danmaku;
    }

    public final DecoderMode getDecoderMode() {
        return this.decoderMode;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserSettings)) {
            return false;
        }
        UserSettings userSettings = (UserSettings) other;
        // decoderMode is compared with != directly and the other references through Intrinsics.a. The
        // first difference ends the check.
        if (this.decoderMode != userSettings.decoderMode || this.autoNext != userSettings.autoNext || !Intrinsics.areEqual(this.danmaku, userSettings.danmaku) || !Intrinsics.areEqual(this.intlMarket, userSettings.intlMarket) || !Intrinsics.areEqual(this.intlLocale, userSettings.intlLocale)) {
            return false;
        }
        return true;
    }

    public final String getIntlLocale() {
        return this.intlLocale;
    }

    public final String getIntlMarket() {
        return this.intlMarket;
    }

    public int hashCode() {
        // Combines the five fields in declaration order with multiplier 31, matching what equals
        // compares, so equal settings always hash alike.
        return (((((((this.decoderMode.hashCode() * 31) + Boolean.hashCode(this.autoNext)) * 31) + this.danmaku.hashCode()) * 31) + this.intlMarket.hashCode()) * 31) + this.intlLocale.hashCode();
    }

    /**
     * The printed label is TvUserSettings, not the class name.
     */
    public String toString() {
        DecoderMode decoderMode = this.decoderMode;
        boolean autoNext = this.autoNext;
        return "TvUserSettings(decoderMode=" + decoderMode + ", autoNext=" + autoNext + ", danmaku=" + this.danmaku + ", intlMarket=" + this.intlMarket + ", intlLocale=" + this.intlLocale + ")";
    }
}
