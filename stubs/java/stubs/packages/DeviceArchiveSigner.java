/*
 * Stand-in for the device's part in reading a package archive's signer, written for this project:
 * Robolectric's package manager parses an archive (package, version, application flags) but returns
 * null whenever its certificates are asked (GET_SIGNATURES, GET_SIGNING_CERTIFICATES), which a
 * device's package manager reads from the file. This shadow of the app's package manager answers
 * such a request with Robolectric's own parse of the archive and the signer that the file itself
 * carries, read by the JDK from its v1 (JAR) signature: the code signers' certificates of its fully
 * read manifest entry. An unsigned file gives no signer. The launcher and the tests install it
 * (@Config shadows), as the device brings its package manager; the main code never does.
 */
package stubs.packages;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class DeviceArchiveSigner extends ShadowApplicationPackageManager {
    @SuppressWarnings("deprecation")
    private static final int CERTIFICATES = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Override
    @SuppressWarnings("deprecation")
    protected PackageInfo getShadowPackageArchiveInfo(String path, int flags) {
        PackageInfo registered = super.getShadowPackageArchiveInfo(path, flags);
        if (registered != null || (flags & CERTIFICATES) == 0) {
            return registered;
        }
        // Robolectric's own parse, asked without the certificates it cannot read.
        PackageInfo info = getPackageArchiveInfo(path, flags & ~CERTIFICATES);
        List<Signature> signers = info == null ? List.of() : signers(path);
        if (signers.isEmpty()) {
            return info;
        }
        if ((flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = signers.toArray(new Signature[0]);
        }
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = new SigningInfo();
            Shadows.shadowOf(info.signingInfo).setSignatures(signers.toArray(new Signature[0]));
        }
        return info;
    }

    private static List<Signature> signers(String path) {
        List<Signature> signers = new ArrayList<>();
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            if (entry == null) {
                return signers;
            }
            // A JarFile checks an entry's digest against the signature as the entry is read to its end.
            try (InputStream in = jar.getInputStream(entry)) {
                in.readAllBytes();
            }
            CodeSigner[] codeSigners = entry.getCodeSigners();
            for (CodeSigner signer : codeSigners == null ? new CodeSigner[0] : codeSigners) {
                signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
            }
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            signers.clear();
        }
        return signers;
    }
}
