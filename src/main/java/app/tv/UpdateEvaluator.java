/*
 * Pure decision step from a TvManifest and the installed version code to an UpdateEvaluation, plus
 * the URL check it relies on. evaluate reads only the manifest and its arguments, so the same
 * inputs always give equal results.
 */
package app.tv;

import java.net.URI;

import d3.m_2;
import d3.n_2;
import r3.o_2;
import z3.i_2;
import z3.t_2;
import z3.u_2;

public final class UpdateEvaluator {
    public static final UpdateEvaluator INSTANCE = new UpdateEvaluator();
    public static final i_2 SHA256_PATTERN = new i_2("^[a-f0-9]{64}$");

    public final UpdateEvaluation evaluate(TvManifest manifest, long currentVersionCode, boolean force) {
        boolean belowMinVersion;
        boolean canAutoDownload;
        o_2.e(manifest, "manifest");
        // Example: current 10, minVersionCode 11 and versionCode 12 make belowMinVersion and
        // serverNewer both true, so mandatory and updateAvailable are true even with force false.
        belowMinVersion = manifest.getMinVersionCode() > 0 && currentVersionCode < manifest.getMinVersionCode();
        boolean serverNewer = manifest.getVersionCode() > currentVersionCode;
        // forceUpdate counts only when the server is newer, while force or belowMinVersion alone
        // make the result mandatory.
        boolean mandatory = force || belowMinVersion || (manifest.isForceUpdate() && serverNewer);
        canAutoDownload = false;
        if (serverNewer && isValidHttpsUrl(manifest.getDownloadUrl())) {
            i_2 sha256Pattern = SHA256_PATTERN;
            if (sha256Pattern.e(manifest.getSha256())) {
                long sizeBytes = manifest.getSizeBytes();
                // 大小須介於 1 byte 與 512 MiB 之間
                if (1 <= sizeBytes && sizeBytes < 536870913L && (manifest.getApkCertSha256().length() == 0 || sha256Pattern.e(manifest.getApkCertSha256()))) {
                    canAutoDownload = true;
                }
            }
        }
        String version = manifest.getVersion();
        // When t_2.s(version) holds, the name becomes v followed by the code, such as v12.
        return new UpdateEvaluation(currentVersionCode, manifest.getVersionCode(), t_2.s(version) ? "v" + manifest.getVersionCode() : version, manifest.getMinVersionCode(), mandatory, serverNewer || mandatory, canAutoDownload, manifest);
    }

    public final boolean isValidHttpsUrl(String raw) {
        Object result;
        o_2.e(raw, "raw");
        try {
            result = m_2.b(new URI(u_2.H0(raw).toString()));
        } catch (Throwable e) {
            result = m_2.b(n_2.a(e));
        }
        if (m_2.f(result)) {
            result = null;
        }
        URI uri = (URI) result;
        if (uri == null) {
            return false;
        }
        if (t_2.q(uri.getScheme(), "https", true)) {
            String host = uri.getHost();
            // Beyond the https scheme, the URI must have a non-null host for which t_2.s does not
            // hold, and carry no user info and no fragment.
            if (!(host == null || t_2.s(host)) && uri.getRawUserInfo() == null && uri.getFragment() == null) {
                return true;
            }
        }
        return false;
    }
}
