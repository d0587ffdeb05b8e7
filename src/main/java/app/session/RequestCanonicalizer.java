/*
 * Extends the wrapped string with fixed marker sections in a fixed order. Wrapped "W" with i=1,
 * digest "abc" and platform "android_tv" becomes W, request-signature-v1, device-fingerprint-v1,
 * abc, client-platform-v1, android_tv, joined by newlines.
 */
package app.session;

public abstract class RequestCanonicalizer {
    public static final String build(String wrapped, int i, String fingerprintDigest, String clientPlatform) {
        String str = wrapped;
        if (i == 1) {
            str = wrapped + "\nrequest-signature-v1";
        }
        String str2 = str;
        if (fingerprintDigest.length() > 0) {
            str2 = str + "\ndevice-fingerprint-v1\n" + fingerprintDigest;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(kotlin.text.StringsKt.trim(clientPlatform).toString(), "android_tv") ? str2 + "\nclient-platform-v1\nandroid_tv" : str2;
    }
}
