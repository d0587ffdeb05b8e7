/*
 * Closed set of states for a QR-code login flow, each a small immutable value. Creating holds no
 * data. WaitingScan and ScannedConfirming are live states: they carry the ticket and a countdown.
 * Confirmed, Canceled, Expired and Failed carry only their text, and QrLoginStateMapper passes
 * them through unchanged. Every state compares by value over all its fields, so a state rebuilt
 * with identical values equals the previous one. Canceled and Expired have mask constructors that
 * substitute a fixed default reason.
 */
package app.tv;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * QR 登录轮询状态。
 */
public interface QrLoginState {

    /**
     * Stateless singleton. equals accepts any Creating, so a separately constructed one still
     * equals instance, and the constant hashCode is consistent with that.
     */
    final class Creating implements QrLoginState {

        public static final Creating instance = new Creating();

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            return other instanceof Creating;
        }

        @Override
        public int hashCode() {
            return -2012719615;
        }

        @Override
        public String toString() {
            return "Creating";
        }
    }

    /**
     * The code is shown and has not been scanned yet. remainingSeconds is a snapshot the caller
     * computes from the ticket, so two states with the same ticket differ once the countdown
     * moves.
     */
    final class WaitingScan implements QrLoginState {
        public final QrTicket ticket;
        public final long remainingSeconds;

        public WaitingScan(QrTicket ticket, long remainingSeconds) {
            Intrinsics.checkNotNullParameter(ticket, "ticket");
            this.ticket = ticket;
            this.remainingSeconds = remainingSeconds;
        }

        /** Copy that takes each field whose bit is set in mask from instance. */
        public static WaitingScan copyWithDefaults(WaitingScan instance, QrTicket ticket, long remainingSeconds, int mask, Object marker) {
            // Bit 1 keeps the ticket and bit 2 keeps remainingSeconds. Example: mask 1 with
            // remainingSeconds 42 returns the original ticket with a countdown of 42.
            if ((mask & 1) != 0) ticket = instance.ticket;
            if ((mask & 2) != 0) remainingSeconds = instance.remainingSeconds;
            // Goes through copy, so the ticket null check still applies after substitution.
            return instance.copy(ticket, remainingSeconds);
        }

        public final WaitingScan copy(QrTicket ticket, long remainingSeconds) {
            Intrinsics.checkNotNullParameter(ticket, "ticket");
            return new WaitingScan(ticket, remainingSeconds);
        }

        public final QrTicket getTicket() { return ticket; }
        public final long getRemainingSeconds() { return remainingSeconds; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof WaitingScan)) return false;
            WaitingScan w = (WaitingScan) other;
            return Intrinsics.areEqual(ticket, w.ticket) && remainingSeconds == w.remainingSeconds;
        }

        @Override
        public int hashCode() {
            // ticket is non-null by the constructor check, so its hashCode is called directly; the
            // formula combines the same two fields that equals compares.
            return ticket.hashCode() * 31 + Long.hashCode(remainingSeconds);
        }

        @Override
        public String toString() {
            return "WaitingScan(ticket=" + ticket + ", remainingSeconds=" + remainingSeconds + ")";
        }
    }

    /**
     * The code has been scanned and confirmation is pending. This state keeps the ticket and
     * countdown and adds the scanning user's nickname and avatar.
     */
    final class ScannedConfirming implements QrLoginState {
        public final QrTicket ticket;
        public final long remainingSeconds;
        public final String nickname;
        /**
         * Required non-null like nickname, but it has no getter and is read through the public
         * field.
         */
        public final String avatar;

        public ScannedConfirming(QrTicket ticket, long remainingSeconds,
                                  String nickname, String avatar) {
            Intrinsics.checkNotNullParameter(ticket, "ticket");
            Intrinsics.checkNotNullParameter(nickname, "nickname");
            Intrinsics.checkNotNullParameter(avatar, "avatar");
            this.ticket = ticket;
            this.remainingSeconds = remainingSeconds;
            this.nickname = nickname;
            this.avatar = avatar;
        }

        /** Copy that takes each field whose bit is set in mask from instance. */
        public static ScannedConfirming copyWithDefaults(ScannedConfirming instance, QrTicket ticket, long remainingSeconds, String nickname, String avatar, int mask, Object marker) {
            // Bits 1, 2, 4 and 8 select ticket, remainingSeconds, nickname and avatar. Mask 13 (1
            // + 4 + 8) keeps everything except remainingSeconds, which is how countdown ticks
            // refresh only the timer.
            if ((mask & 1) != 0) ticket = instance.ticket;
            if ((mask & 2) != 0) remainingSeconds = instance.remainingSeconds;
            if ((mask & 4) != 0) nickname = instance.nickname;
            if ((mask & 8) != 0) avatar = instance.avatar;
            return instance.copy(ticket, remainingSeconds, nickname, avatar);
        }

        public final ScannedConfirming copy(QrTicket ticket, long remainingSeconds,
                                             String nickname, String avatar) {
            Intrinsics.checkNotNullParameter(ticket, "ticket");
            Intrinsics.checkNotNullParameter(nickname, "nickname");
            Intrinsics.checkNotNullParameter(avatar, "avatar");
            return new ScannedConfirming(ticket, remainingSeconds, nickname, avatar);
        }

        public final QrTicket getTicket() { return ticket; }
        public final long getRemainingSeconds() { return remainingSeconds; }
        public final String getNickname() { return nickname; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ScannedConfirming)) return false;
            ScannedConfirming s = (ScannedConfirming) other;
            return Intrinsics.areEqual(ticket, s.ticket)
                    && remainingSeconds == s.remainingSeconds
                    && Intrinsics.areEqual(nickname, s.nickname)
                    && Intrinsics.areEqual(avatar, s.avatar);
        }

        @Override
        public int hashCode() {
            // Chained 31-multiplier over all four fields; each is non-null by constructor check,
            // so no null guards are needed.
            return ((ticket.hashCode() * 31 + Long.hashCode(remainingSeconds)) * 31 + nickname.hashCode()) * 31 + avatar.hashCode();
        }

        @Override
        public String toString() {
            return "ScannedConfirming(ticket=" + ticket + ", remainingSeconds=" + remainingSeconds
                    + ", nickname=" + nickname + ", avatar=" + avatar + ")";
        }
    }

    /**
     * Success state holding the nickname to display; once reached, the mapper never leaves it.
     */
    final class Confirmed implements QrLoginState {
        public final String nickname;

        public Confirmed(String nickname) {
            Intrinsics.checkNotNullParameter(nickname, "nickname");
            this.nickname = nickname;
        }

        public final String getNickname() { return nickname; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Confirmed)) return false;
            return Intrinsics.areEqual(nickname, ((Confirmed) other).nickname);
        }

        @Override
        public int hashCode() {
            return nickname.hashCode();
        }

        @Override
        public String toString() {
            return "Confirmed(nickname=" + nickname + ")";
        }
    }

    final class Canceled implements QrLoginState {
        public final String reason;

        public Canceled(String reason) {
            Intrinsics.checkNotNullParameter(reason, "reason");
            this.reason = reason;
        }

        /**
         * Bit 1 of mask swaps in a fixed default cancel message, so callers can pass null for
         * reason. With any other mask the given reason is used, and the delegate's check rejects
         * null.
         */
        public Canceled(String reason, int mask, DefaultConstructorMarker defaultMarker) {
            this((mask & 1) != 0 ? "已在手机端取消登录，可刷新二维码重新扫码" : reason);
        }

        public final String getReason() { return reason; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Canceled)) return false;
            return Intrinsics.areEqual(reason, ((Canceled) other).reason);
        }

        @Override
        public int hashCode() {
            return reason.hashCode();
        }

        @Override
        public String toString() {
            return "Canceled(reason=" + reason + ")";
        }
    }

    final class Expired implements QrLoginState {
        public final String reason;

        public Expired(String reason) {
            Intrinsics.checkNotNullParameter(reason, "reason");
            this.reason = reason;
        }

        /**
         * Same mask rule as Canceled, with its own fixed expiry message; this is the form the
         * mapper uses every time a countdown reaches zero.
         */
        public Expired(String reason, int mask, DefaultConstructorMarker defaultMarker) {
            this((mask & 1) != 0 ? "二维码已过期，请刷新后重新扫码" : reason);
        }

        public final String getReason() { return reason; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Expired)) return false;
            return Intrinsics.areEqual(reason, ((Expired) other).reason);
        }

        @Override
        public int hashCode() {
            return reason.hashCode();
        }

        @Override
        public String toString() {
            return "Expired(reason=" + reason + ")";
        }
    }

    /**
     * code is an identifier kept apart from the display reason. Both take part in equality, so the
     * same message under different codes is a different state. code has no getter and is read
     * through the public field.
     */
    final class Failed implements QrLoginState {
        public final String code;
        public final String reason;

        public Failed(String code, String reason) {
            Intrinsics.checkNotNullParameter(code, "code");
            Intrinsics.checkNotNullParameter(reason, "reason");
            this.code = code;
            this.reason = reason;
        }

        public final String getReason() { return reason; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Failed)) return false;
            Failed f = (Failed) other;
            return Intrinsics.areEqual(code, f.code) && Intrinsics.areEqual(reason, f.reason);
        }

        @Override
        public int hashCode() {
            return code.hashCode() * 31 + reason.hashCode();
        }

        @Override
        public String toString() {
            return "Failed(code=" + code + ", reason=" + reason + ")";
        }
    }
}
