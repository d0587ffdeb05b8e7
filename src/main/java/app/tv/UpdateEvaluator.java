/*
 * Pure decision step from a TvManifest and the installed version code to an UpdateEvaluation, plus
 * the URL check it relies on. evaluate reads only the manifest and its arguments, so the same
 * inputs always give equal results.
 */
package app.tv;

import java.net.URI;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.text.StringsKt;

public final class UpdateEvaluator {
    public static final UpdateEvaluator INSTANCE = new UpdateEvaluator();
    public static final Regex SHA256_PATTERN = new Regex("^[a-f0-9]{64}$");

    public final UpdateEvaluation evaluate(TvManifest manifest, long currentVersionCode, boolean force) {
        boolean belowMinVersion;
        boolean canAutoDownload;
        Intrinsics.checkNotNullParameter(manifest, "manifest");
        // Example: current 10, minVersionCode 11 and versionCode 12 make belowMinVersion and
        // serverNewer both true, so mandatory and updateAvailable are true even with force false.
        belowMinVersion = manifest.getMinVersionCode() > 0 && currentVersionCode < manifest.getMinVersionCode();
        boolean serverNewer = manifest.getVersionCode() > currentVersionCode;
        // forceUpdate counts only when the server is newer, while force or belowMinVersion alone
        // make the result mandatory.
        boolean mandatory = force || belowMinVersion || (manifest.isForceUpdate() && serverNewer);
        canAutoDownload = false;
        if (serverNewer && isValidHttpsUrl(manifest.getDownloadUrl())) {
            Regex sha256Pattern = SHA256_PATTERN;
            if (sha256Pattern.matches(manifest.getSha256())) {
                long sizeBytes = manifest.getSizeBytes();
                // 大小須介於 1 byte 與 512 MiB 之間
                if (1 <= sizeBytes && sizeBytes < 536870913L && (manifest.getApkCertSha256().length() == 0 || sha256Pattern.matches(manifest.getApkCertSha256()))) {
                    canAutoDownload = true;
                }
            }
        }
        String version = manifest.getVersion();
        // When StringsKt.isBlank(version) holds, the name becomes v followed by the code, such as v12.
        return new UpdateEvaluation(currentVersionCode, manifest.getVersionCode(), StringsKt.isBlank(version) ? "v" + manifest.getVersionCode() : version, manifest.getMinVersionCode(), mandatory, serverNewer || mandatory, canAutoDownload, manifest);
    }

    public final boolean isValidHttpsUrl(String raw) {
        Object result;
        Intrinsics.checkNotNullParameter(raw, "raw");
        try {
            result = new URI(StringsKt.trim(raw).toString());
        } catch (Throwable e) {
            result = null;
        }
        if ((result == null)) {
            result = null;
        }
        URI uri = (URI) result;
        if (uri == null) {
            return false;
        }
        if (StringsKt.equals(uri.getScheme(), "https", true)) {
            String host = uri.getHost();
            // Beyond the https scheme, the URI must have a non-null host for which StringsKt.s does not
            // hold, and carry no user info and no fragment.
            if (!(host == null || StringsKt.isBlank(host)) && uri.getRawUserInfo() == null && uri.getFragment() == null) {
                return true;
            }
        }
        return false;
    }
}
