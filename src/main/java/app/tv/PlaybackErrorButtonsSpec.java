/*
 * Immutable value describing which recovery buttons a playback error dialog offers: a switch-line
 * button, a switch-to-software-decoding button, and the line that the switch-line button targets.
 * Equality and hashing cover all three fields, so two specs built from the same flags and an equal
 * line compare equal.
 */
package app.tv;

import app.anime.PlaybackLine;
import kotlin.jvm.internal.Intrinsics;

/**
 * Spec for error dialog buttons.
 */
public final class PlaybackErrorButtonsSpec {

    public final boolean showSwitchLine;
    public final boolean showSwitchSoftwareDecode;
    /**
     * Target of the switch-line button; it is not null-checked and may be null, which equals and
     * hashCode both handle explicitly.
     */
    public final PlaybackLine nextLine;

    public PlaybackErrorButtonsSpec(boolean showSwitchLine, boolean showSwitchSoftwareDecode, PlaybackLine nextLine) {
        this.showSwitchLine = showSwitchLine;
        this.showSwitchSoftwareDecode = showSwitchSoftwareDecode;
        this.nextLine = nextLine;
    }

    public final PlaybackLine getNextLine() {
        return this.nextLine;
    }

    public final boolean getShowSwitchLine() {
        return this.showSwitchLine;
    }

    public final boolean getShowSwitchSoftwareDecode() {
        return this.showSwitchSoftwareDecode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PlaybackErrorButtonsSpec)) return false;
        PlaybackErrorButtonsSpec that = (PlaybackErrorButtonsSpec) other;
        if (this.showSwitchLine != that.showSwitchLine) return false;
        if (this.showSwitchSoftwareDecode != that.showSwitchSoftwareDecode) return false;
        // areEqual accepts null on either side, so two specs whose nextLine is null are equal if
        // their flags match.
        if (!Intrinsics.areEqual(this.nextLine, that.nextLine)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination over the two flags and the line; a null nextLine
        // contributes 0, which agrees with equals treating two nulls as equal.
        return ((Boolean.hashCode(this.showSwitchLine) * 31 + Boolean.hashCode(this.showSwitchSoftwareDecode)) * 31)
                + (this.nextLine != null ? this.nextLine.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "TvPlaybackErrorButtonsSpec(showSwitchLine=" + this.showSwitchLine
                + ", showSwitchSoftwareDecode=" + this.showSwitchSoftwareDecode
                + ", nextLine=" + this.nextLine + ")";
    }
}
