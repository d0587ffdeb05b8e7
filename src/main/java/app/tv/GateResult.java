/*
 * Defines the set of outcomes a gate check can produce, each as a final class nested in the
 * GateResult interface. Each class is an immutable value holder: the constructor rejects null
 * reference arguments, and the public final fields are fixed from then on. Equality, hashing and
 * text form are built from every field in constructor order, so two results with the same contents
 * compare equal and hash alike. Callers can tell the outcomes apart with instanceof, and only some
 * fields have getters; the rest are read through their public fields.
 */
package app.tv;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Gate outcomes: kill switch, QR login, forced update, device ban, region block,
 * toast or inline message, VIP gate and policy limit.
 */
public interface GateResult {
    /**
     * Outcome carrying a code, a notice and a landing URL; all three are required to be non-null.
     */
    final class KillSwitch implements GateResult {
        public final String code;
        public final String notice;
        public final String appLandingUrl;

        /**
         * Every null check runs before any field is set, so a throw leaves no partly filled
         * instance behind; the string given to each check is the parameter name reported in the
         * failure.
         */
        public KillSwitch(String code, String notice, String appLandingUrl) {
            Intrinsics.checkNotNullParameter(code, "code");
            Intrinsics.checkNotNullParameter(notice, "notice");
            Intrinsics.checkNotNullParameter(appLandingUrl, "appLandingUrl");
            this.code = code;
            this.notice = notice;
            this.appLandingUrl = appLandingUrl;
        }

        // Default-argument constructor: bit 4 of the mask selects the default landing URL.
        public KillSwitch(String code, String notice, String appLandingUrl, int mask, DefaultConstructorMarker marker) {
            // Only the mask bit with value 4 is tested: mask 4 or 7 replaces the caller's URL with
            // the built-in one, while mask 3 keeps the caller's. The code and notice always pass
            // through unchanged.
            this(code, notice, (mask & 4) != 0 ? "https://landing.example" : appLandingUrl);
        }

        public final String getAppLandingUrl() {
            return this.appLandingUrl;
        }

        public final String getCode() {
            return this.code;
        }

        public final String getNotice() {
            return this.notice;
        }

        /**
         * The identity test short-circuits. The instanceof test rejects null and every other
         * GateResult kind. The fields are then compared null-tolerantly with areEqual, returning
         * at the first one that differs.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof KillSwitch)) {
                return false;
            }
            KillSwitch killSwitch = (KillSwitch) other;
            if (!Intrinsics.areEqual(this.code, killSwitch.code)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.notice, killSwitch.notice)) {
                return false;
            }
            return Intrinsics.areEqual(this.appLandingUrl, killSwitch.appLandingUrl);
        }

        @Override
        public int hashCode() {
            // Folds the fields in declaration order with multiplier 31, so field order changes the
            // result. For code "a", notice "b" and URL "c": (97*31+98)*31+99 = 96354.
            return (((this.code.hashCode() * 31) + this.notice.hashCode()) * 31) + this.appLandingUrl.hashCode();
        }

        @Override
        public String toString() {
            // Produces text such as KillSwitch(code=a, notice=b, appLandingUrl=c), listing the
            // fields in the same order that equals compares them.
            return "KillSwitch(code=" + this.code + ", notice=" + this.notice + ", appLandingUrl=" + this.appLandingUrl + ')';
        }
    }

    /**
     * Has no getter for code, so readers use the public field; the code still takes part in
     * equals, hashCode and toString.
     */
    final class RequireQrLogin implements GateResult {
        public final String code;
        public final String message;

        public RequireQrLogin(String code, String message) {
            Intrinsics.checkNotNullParameter(code, "code");
            Intrinsics.checkNotNullParameter(message, "message");
            this.code = code;
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RequireQrLogin)) {
                return false;
            }
            RequireQrLogin requireQrLogin = (RequireQrLogin) other;
            if (!Intrinsics.areEqual(this.code, requireQrLogin.code)) {
                return false;
            }
            // Equal only when both code and message match; distinct instances with equal strings
            // compare equal.
            return Intrinsics.areEqual(this.message, requireQrLogin.message);
        }

        @Override
        public int hashCode() {
            // Two-field form of the same fold. For code "a" and message "b" it gives 97*31+98 =
            // 3105. It stays consistent with equals because both use exactly these two fields.
            return (this.code.hashCode() * 31) + this.message.hashCode();
        }

        @Override
        public String toString() {
            return "RequireQrLogin(code=" + this.code + ", message=" + this.message + ')';
        }
    }

    /**
     * Exposes updateUrl through a getter, while message is reachable only through its public
     * field.
     */
    final class RequireForceUpdate implements GateResult {
        public final String updateUrl;
        public final String message;

        public RequireForceUpdate(String updateUrl, String message) {
            Intrinsics.checkNotNullParameter(updateUrl, "updateUrl");
            Intrinsics.checkNotNullParameter(message, "message");
            this.updateUrl = updateUrl;
            this.message = message;
        }

        public final String getUpdateUrl() {
            return this.updateUrl;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RequireForceUpdate)) {
                return false;
            }
            RequireForceUpdate requireForceUpdate = (RequireForceUpdate) other;
            // updateUrl is compared first, so a differing URL returns false without looking at the
            // message.
            if (!Intrinsics.areEqual(this.updateUrl, requireForceUpdate.updateUrl)) {
                return false;
            }
            return Intrinsics.areEqual(this.message, requireForceUpdate.message);
        }

        @Override
        public int hashCode() {
            return (this.updateUrl.hashCode() * 31) + this.message.hashCode();
        }

        @Override
        public String toString() {
            return "RequireForceUpdate(updateUrl=" + this.updateUrl + ", message=" + this.message + ')';
        }
    }

    /**
     * Holds a code and a message, both required non-null and both with getters.
     */
    final class DeviceBanned implements GateResult {
        public final String code;
        public final String message;

        public DeviceBanned(String code, String message) {
            Intrinsics.checkNotNullParameter(code, "code");
            Intrinsics.checkNotNullParameter(message, "message");
            this.code = code;
            this.message = message;
        }

        public final String getCode() {
            return this.code;
        }

        public final String getMessage() {
            return this.message;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DeviceBanned)) {
                return false;
            }
            DeviceBanned deviceBanned = (DeviceBanned) other;
            if (!Intrinsics.areEqual(this.code, deviceBanned.code)) {
                return false;
            }
            // Reached only when the codes match; the message decides the final result.
            return Intrinsics.areEqual(this.message, deviceBanned.message);
        }

        @Override
        public int hashCode() {
            return (this.code.hashCode() * 31) + this.message.hashCode();
        }

        @Override
        public String toString() {
            return "DeviceBanned(code=" + this.code + ", message=" + this.message + ')';
        }
    }

    /**
     * Single-field outcome, so equality and hashing reduce to those of the notice string.
     */
    final class RegionBlocked implements GateResult {
        public final String notice;

        public RegionBlocked(String notice) {
            Intrinsics.checkNotNullParameter(notice, "notice");
            this.notice = notice;
        }

        public final String getNotice() {
            return this.notice;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof RegionBlocked)) {
                return false;
            }
            // The cast cannot fail here because the instanceof check above has already passed.
            return Intrinsics.areEqual(this.notice, ((RegionBlocked) other).notice);
        }

        @Override
        public int hashCode() {
            // Returns the notice's own hash with no multiplier, which keeps it consistent with the
            // one-field equals.
            return this.notice.hashCode();
        }

        @Override
        public String toString() {
            return "RegionBlocked(notice=" + this.notice + ')';
        }
    }

    /**
     * Has the same fields and logic as DeviceBanned but is a separate class, so a ToastOrInline
     * never equals a DeviceBanned even when code and message match.
     */
    final class ToastOrInline implements GateResult {
        public final String code;
        public final String message;

        public ToastOrInline(String code, String message) {
            Intrinsics.checkNotNullParameter(code, "code");
            Intrinsics.checkNotNullParameter(message, "message");
            this.code = code;
            this.message = message;
        }

        public final String getCode() {
            return this.code;
        }

        public final String getMessage() {
            return this.message;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ToastOrInline)) {
                return false;
            }
            ToastOrInline toastOrInline = (ToastOrInline) other;
            if (!Intrinsics.areEqual(this.code, toastOrInline.code)) {
                return false;
            }
            return Intrinsics.areEqual(this.message, toastOrInline.message);
        }

        @Override
        public int hashCode() {
            return (this.code.hashCode() * 31) + this.message.hashCode();
        }

        @Override
        public String toString() {
            return "ToastOrInline(code=" + this.code + ", message=" + this.message + ')';
        }
    }

    /**
     * Parameters arrive as code, is4K, title, message, and equals, hashCode and toString follow
     * that same order. The boolean needs no null check.
     */
    final class VipGate implements GateResult {
        public final String code;
        public final boolean is4K;
        public final String message;
        public final String title;

        public VipGate(String code, boolean is4K, String title, String message) {
            Intrinsics.checkNotNullParameter(code, "code");
            Intrinsics.checkNotNullParameter(title, "title");
            Intrinsics.checkNotNullParameter(message, "message");
            this.code = code;
            this.is4K = is4K;
            this.title = title;
            this.message = message;
        }

        public final String getMessage() {
            return this.message;
        }

        public final String getTitle() {
            return this.title;
        }

        /**
         * The getter shares its name with the field; Java keeps methods and fields in separate
         * namespaces, so both resolve.
         */
        public final boolean is4K() {
            return this.is4K;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof VipGate)) {
                return false;
            }
            VipGate vipGate = (VipGate) other;
            if (!Intrinsics.areEqual(this.code, vipGate.code)) {
                return false;
            }
            // A plain primitive comparison, since a boolean cannot be null.
            if (this.is4K != vipGate.is4K) {
                return false;
            }
            if (!Intrinsics.areEqual(this.title, vipGate.title)) {
                return false;
            }
            return Intrinsics.areEqual(this.message, vipGate.message);
        }

        @Override
        public int hashCode() {
            // Boolean.hashCode gives 1231 for true and 1237 for false. For code "a", is4K true,
            // title "b" and message "c": ((97*31+1231)*31+98)*31+99 = 4074493.
            return (((((this.code.hashCode() * 31) + Boolean.hashCode(this.is4K)) * 31) + this.title.hashCode()) * 31) + this.message.hashCode();
        }

        @Override
        public String toString() {
            return "VipGate(code=" + this.code + ", is4K=" + this.is4K + ", title=" + this.title + ", message=" + this.message + ')';
        }
    }

    /**
     * The fields are declared in a different order from the constructor parameters. equals,
     * hashCode and toString follow the constructor order: code, title, message, canSwitchChannel,
     * retryAfterSeconds.
     */
    final class PolicyLimit implements GateResult {
        public final boolean canSwitchChannel;
        public final String code;
        public final long retryAfterSeconds;
        public final String title;
        public final String message;

        /**
         * Only the three strings are null-checked. The boolean and the long take any value,
         * including a negative retryAfterSeconds.
         */
        public PolicyLimit(String code, String title, String message, boolean canSwitchChannel, long retryAfterSeconds) {
            Intrinsics.checkNotNullParameter(code, "code");
            Intrinsics.checkNotNullParameter(title, "title");
            Intrinsics.checkNotNullParameter(message, "message");
            this.code = code;
            this.title = title;
            this.message = message;
            this.canSwitchChannel = canSwitchChannel;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        // Default-argument constructor: bit 16 of the mask sets retryAfterSeconds to 0.
        public PolicyLimit(String code, String title, String message, boolean canSwitchChannel, long retryAfterSeconds, int mask, DefaultConstructorMarker marker) {
            // Only the bit with value 16 is tested: mask 16 or 31 forces retryAfterSeconds to 0,
            // while mask 15 keeps the supplied value. The other arguments pass through unchanged.
            this(code, title, message, canSwitchChannel, (mask & 16) != 0 ? 0L : retryAfterSeconds);
        }

        public final boolean getCanSwitchChannel() {
            return this.canSwitchChannel;
        }

        public final String getCode() {
            return this.code;
        }

        public final String getMessage() {
            return this.message;
        }

        /**
         * No range is enforced, so callers see exactly the value given at construction, or 0 when
         * the mask bit selected the default.
         */
        public final long getRetryAfterSeconds() {
            return this.retryAfterSeconds;
        }

        public final String getTitle() {
            return this.title;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PolicyLimit)) {
                return false;
            }
            PolicyLimit policyLimit = (PolicyLimit) other;
            if (!Intrinsics.areEqual(this.code, policyLimit.code)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.title, policyLimit.title)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.message, policyLimit.message)) {
                return false;
            }
            // Compared only after all three strings have matched.
            if (this.canSwitchChannel != policyLimit.canSwitchChannel) {
                return false;
            }
            // A primitive comparison of seconds. Two limits that differ only in retry time are
            // unequal and are likely to hash differently.
            return this.retryAfterSeconds == policyLimit.retryAfterSeconds;
        }

        @Override
        public int hashCode() {
            // Long.hashCode XORs the high 32 bits into the low 32, so small non-negative values
            // such as 30 hash to themselves. For a value at or above 2^32, the high half changes
            // the result.
            return (((((((this.code.hashCode() * 31) + this.title.hashCode()) * 31) + this.message.hashCode()) * 31) + Boolean.hashCode(this.canSwitchChannel)) * 31)
                    + Long.hashCode(this.retryAfterSeconds);
        }

        @Override
        public String toString() {
            // Lists all five fields in constructor order, with the boolean and long written as
            // their plain Java text, e.g. canSwitchChannel=true, retryAfterSeconds=30.
            return "PolicyLimit(code=" + this.code + ", title=" + this.title + ", message=" + this.message + ", canSwitchChannel=" + this.canSwitchChannel
                    + ", retryAfterSeconds=" + this.retryAfterSeconds + ')';
        }
    }
}
