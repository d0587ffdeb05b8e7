/*
 * Value holding a LineAction and an optional PlaybackLine to switch to. nextLine may be null while
 * kind may not, and equals and hashCode treat a null line as an ordinary value.
 */
package app.tv;

import app.anime.PlaybackLine;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AutoRecoveryDecision {
    public final LineAction kind;
    public final PlaybackLine nextLine;

    public AutoRecoveryDecision(LineAction kind, PlaybackLine nextLine) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.kind = kind;
        this.nextLine = nextLine;
    }

    public final LineAction getKind() {
        return this.kind;
    }

    public AutoRecoveryDecision(LineAction lineAction, PlaybackLine playbackLine, int mask, DefaultConstructorMarker defaultMarker) {
        // Mask bit 2 discards the passed line and stores null, so a decision can be built from
        // kind alone.
        this(lineAction, (mask & 2) != 0 ? null : playbackLine);
    }

    public final PlaybackLine getNextLine() {
        return this.nextLine;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AutoRecoveryDecision)) {
            return false;
        }
        AutoRecoveryDecision decision = (AutoRecoveryDecision) other;
        if (this.kind != decision.kind) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nextLine, decision.nextLine)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.kind.hashCode() * 31;
        PlaybackLine line = this.nextLine;
        // A null line adds 0, so decisions without a line still hash consistently.
        return result + (line == null ? 0 : line.hashCode());
    }

    @Override
    public String toString() {
        return "TvAutoRecoveryDecision(kind=" + this.kind + ", nextLine=" + this.nextLine + ")";
    }
}
