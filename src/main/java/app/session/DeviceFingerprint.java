/*
 * Computes a device fingerprint from the platform's android_id and caches it for later reads. init
 * runs once with a Context and stores the result in a volatile static, where getFingerprint reads
 * it. fingerprint hashes a prefix line, the package name and the processed id with SHA-256 and
 * renders the result as lowercase hex. Any invalid id or failure leaves an empty string.
 */
package app.session;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class DeviceFingerprint {
    public static final DeviceFingerprint INSTANCE = new DeviceFingerprint();
    /**
     * Volatile, so a value written by init is seen by every thread; it stays empty before init
     * runs and after a failure.
     */
    public static volatile String fingerprintCache = "";

    public final String getFingerprint() {
        return fingerprintCache;
    }

    /**
     * When bit value 2 is set in i, str2 is replaced by the fallback application id; init always
     * passes 2.
     */
    public static String fingerprintWithDefaults$default(String str, String str2, int i, Object obj) throws NoSuchAlgorithmException {
        if ((i & 2) != 0) {
            str2 = ClientRuntimeConfig.resolveConfig().getApplicationId();
        }
        return fingerprint(str, str2);
    }

    public static final void init(Context context) {
        Object bVar;
        try {
            bVar = fingerprintWithDefaults$default(Settings.Secure.getString(context.getContentResolver(), "android_id"), null, 2, null);
        } catch (Throwable th) {
            bVar = "";
        }
        // Any throwable from reading the id or hashing it becomes an empty fingerprint instead of
        // propagating.
        fingerprintCache = (String) bVar;
    }

    public static final String fingerprint(String androidId, String packageName) throws NoSuchAlgorithmException {
        if (androidId != null) {
            String lowerCase = androidId.toLowerCase(Locale.ROOT);
            if (lowerCase != null) {
                // The lowercased id must match [0-9a-f]{1,16}; anything else yields an empty
                // fingerprint.
                if (!new kotlin.text.Regex("[0-9a-f]{1,16}").matches(lowerCase)) {
                    return "";
                }
                String f0 = kotlin.text.StringsKt.padStart(lowerCase, 16, '0');
                // Two fixed values are rejected and give an empty result.
                if (!kotlin.jvm.internal.Intrinsics.areEqual(f0, "0000000000000000") && !kotlin.jvm.internal.Intrinsics.areEqual(f0, "9774d56d682e549c")) {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    // The hash input is the prefix line, the package name and f0, joined by
                    // newlines; the 32 digest bytes become 64 hex characters.
                    byte[] digest = messageDigest.digest(("eldetor-device-fingerprint-v1\n" + packageName + "\n" + f0).getBytes(kotlin.text.Charsets.UTF_8));
                    return kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", HexByteFormatter.INSTANCE);
                }
            }
        }
        return "";
    }
}
