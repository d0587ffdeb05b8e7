/*
 * Turns 403 response bodies from the admission services into typed exceptions. parseAdmission
 * reads a JSON body of at most 4096 characters with schema 1 and branches on "source". A
 * device_admission body gives a BackoffException, and a risk_admission body gives LoginRequired or
 * RiskRestricted. Anything unexpected gives null. parseDeviceAdmission first checks that a notice
 * is bound to the current request by comparing a SHA-256 hex of the challenge and the wrapped
 * value, then hands the body to parseAdmission. The epoch helpers accept only integral JSON
 * numbers in a bounded range.
 */
package app.session;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import org.json.JSONObject;

public abstract class AdmissionParser {

    /**
     * joinToString uses this function to render each digest byte as two lowercase hex digits.
     */
    public static final class HexFormatter extends Lambda implements Function1 {
        public static final HexFormatter INSTANCE = new HexFormatter();

        public HexFormatter() {
            super(1);
        }

        public final CharSequence toHex(byte b) {
            // Masking with 255 turns a negative byte such as -1 into 255, so it prints as "ff" and
            // not as a sign-extended value.
            String format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 255)}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            return format;
        }

        @Override
        public Object invoke(Object value) {
            return toHex(((Number) value).byteValue());
        }
    }

    /**
     * Returns the value only when it is an Integer or a Long from 1 through 253402300799. A
     * missing key, a string, a Double such as 5.0, zero or a negative number all give null.
     */
    public static final Long optEpochSeconds(JSONObject json, String key) {
        Number number;
        Object opt = json.opt(key);
        if (opt instanceof Number) {
            number = (Number) opt;
        } else {
            number = null;
        }
        Number integral = number;
        if (integral == null || (!(integral instanceof Integer) && !(integral instanceof Long))) {
            return null;
        }
        long longValue = integral.longValue();
        boolean inRange = false;
        // positive epoch seconds before the year 10000
        if (1 <= longValue && longValue < 253402300800L) {
            inRange = true;
        }
        return inRange ? Long.valueOf(longValue) : null;
    }

    /**
     * Same checks as optEpochSeconds. It serves the risk_admission fields, where a null result is
     * passed on to RiskRestricted and does not reject the notice.
     */
    public static final Long optEpochSecondsValue(JSONObject json, String key) {
        Number number;
        Object opt = json.opt(key);
        if (opt instanceof Number) {
            number = (Number) opt;
        } else {
            number = null;
        }
        Number integral = number;
        if (integral == null || (!(integral instanceof Integer) && !(integral instanceof Long))) {
            return null;
        }
        long longValue = integral.longValue();
        boolean inRange = false;
        // positive epoch seconds before the year 10000
        if (1 <= longValue && longValue < 253402300800L) {
            inRange = true;
        }
        return inRange ? Long.valueOf(longValue) : null;
    }

    /**
     * Returns null when the source is not device_admission, so the caller can try other readings.
     * Otherwise it either returns a BackoffException or throws IllegalStateException.
     */
    public static final BackoffException parseDeviceAdmission(JSONObject value, String challenge, String wrapped) throws NoSuchAlgorithmException {
        BusinessException parsed;
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(challenge, "challenge");
        Intrinsics.checkNotNullParameter(wrapped, "wrapped");
        if (!Intrinsics.areEqual(value.opt("source"), "device_admission")) {
            return null;
        }
        // The hashed input is the challenge, a newline, then the wrapped value, encoded as UTF-8.
        // For example, challenge "a" and wrapped "b" hash the three bytes a, LF, b.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((challenge + "\n" + wrapped).getBytes(Charsets.UTF_8));
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
        String binding = kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", HexFormatter.INSTANCE);
        // the notice must carry the SHA-256 of this request's challenge and wrapped value
        if (challenge.length() == 0 || wrapped.length() == 0 || !Intrinsics.areEqual(value.opt("request_binding"), binding)) {
            throw new IllegalStateException("限制通知校验失败");
        }
        // The object is serialised again so parseAdmission applies the same schema, size and field
        // rules. A notice longer than 4096 characters, or one that breaks those rules, ends in the
        // format error below.
        String body = value.toString();
        Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
        parsed = AdmissionParser.parseAdmission(403, body);
        // For device_admission, parseAdmission returns either a BackoffException or null, so this
        // type check separates an accepted notice from a rejected one.
        if (parsed instanceof BackoffException) {
            return (BackoffException) parsed;
        }
        throw new IllegalStateException("限制通知格式错误");
    }

    /**
     * Returns null for any status other than 403, a body longer than 4096 characters, unparsable
     * JSON, a schema other than 1, or an unknown source. JSON errors are caught below, so
     * malformed input does not throw.
     */
    public static final BusinessException parseAdmission(int statusCode, String body) {
        Object result;
        boolean manualBlocked;
        Intrinsics.checkNotNullParameter(body, "body");
        if (statusCode == 403 && body.length() <= 4096) {
            try {
                result = new JSONObject(body);
            } catch (Throwable error) {
                result = null;
            }
            JSONObject json = (JSONObject) result;
            // schema must equal the Integer 1. A string "1" or a Double 1.0 fails the equality
            // check and gives null.
            if (json == null || !Intrinsics.areEqual(json.opt("schema"), 1)) {
                return null;
            }
            if (Intrinsics.areEqual(json.opt("source"), "device_admission")) {
                // All three fields must match exactly. login_required must be the boolean false;
                // an absent key or the string "false" rejects the notice.
                if (!Intrinsics.areEqual(json.opt("error"), "device_restricted") || !Intrinsics.areEqual(json.opt("login_required"), Boolean.FALSE) || !Intrinsics.areEqual(json.opt("recovery"), "wait_or_contact_support")) {
                    return null;
                }
                // server_time is required for device notices. A missing or out-of-range value
                // rejects the whole notice.
                Long serverTime = optEpochSeconds(json, "server_time");
                if (serverTime == null) {
                    return null;
                }
                long longValue = serverTime.longValue();
                // blocked is true only for the boolean true. The next check rejects a
                // manual_blocked of any other type, such as the string "true", while an absent key
                // means not blocked.
                boolean blocked = Intrinsics.areEqual(json.opt("manual_blocked"), Boolean.TRUE);
                if (json.has("manual_blocked") && !(json.opt("manual_blocked") instanceof Boolean)) {
                    return null;
                }
                Long restrictionUntil = optEpochSeconds(json, "restriction_until");
                // A manual block must leave out restriction_until. When both are present, the code
                // falls through to return null.
                if (!blocked || !json.has("restriction_until")) {
                    // a timed restriction must end after the server time and within two days
                    if (!blocked && (restrictionUntil == null || restrictionUntil.longValue() <= longValue || restrictionUntil.longValue() - longValue > 172800L)) {
                        return null;
                    }
                    // For a manual block, restrictionUntil is passed as null, so BackoffException
                    // receives only the server time and the flag.
                    return new BackoffException(!blocked ? restrictionUntil : null, longValue, blocked);
                }
                return null;
            } else if (Intrinsics.areEqual(json.opt("source"), "risk_admission")) {
                // The login-required combination is checked first. A body that fails it can still
                // qualify as a restriction below.
                if (Intrinsics.areEqual(json.opt("error"), "risk_login_required") && Intrinsics.areEqual(json.opt("login_required"), Boolean.TRUE) && Intrinsics.areEqual(json.opt("recovery"), "member_login")) {
                    return new LoginRequired();
                }
                if (!Intrinsics.areEqual(json.opt("error"), "risk_account_restricted") || !Intrinsics.areEqual(json.opt("login_required"), Boolean.FALSE) || !Intrinsics.areEqual(json.opt("recovery"), "wait_or_contact_support")) {
                    return null;
                }
                // Unlike the device path, both timestamps here may be null and are not checked
                // against each other. manual_blocked counts only when it equals the boolean true.
                manualBlocked = Intrinsics.areEqual(json.opt("manual_blocked"), Boolean.TRUE);
                return new RiskRestricted(!manualBlocked ? optEpochSecondsValue(json, "restriction_until") : null, optEpochSecondsValue(json, "server_time"), manualBlocked);
            } else {
                return null;
            }
        }
        return null;
    }
}
