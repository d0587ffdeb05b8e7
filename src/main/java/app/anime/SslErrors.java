/*
 * Classifies TLS failures and builds OkHttp client builders pinned to one host.
 * isTransientTlsError walks an SSLException's cause chain: a security exception type or a
 * pinning-list phrase makes the answer non-transient at once, while a socket-type cause or a
 * transient-list phrase only marks the error transient if the rest of the chain passes.
 * createPinnedClient does not use that check; it turns a pin list into a CertificatePinner on a
 * copy of a base client.
 */
package app.anime;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public abstract class SslErrors {

    /**
     * Any link whose message hits one of these phrases makes isTransientTlsError return false,
     * even when an earlier link already looked transient. Entries are lowercase, like the
     * Locale.ROOT-lowercased messages they are checked against.
     */
    public static final List<String> pinningErrorMessages = kotlin.collections.CollectionsKt.listOf(new String[]{"certificate pinning failure", "pinning", "pin_mismatch", "pin mismatch", "certificate", "certpath", "trust anchor", "untrusted", "hostname", "peer unverified", "peer not authenticated", "bad_certificate", "unknown_ca", "expired", "revoked", "wrong version number", "wrong_version_number", "no cipher", "no_shared_cipher", "no shared cipher", "protocol_version", "unsupported_protocol", "inappropriate_fallback", "handshake_failure", "handshake failure", "bad_record_mac", "decryption_failed", "unrecognized_name", "insufficient_security", "sslv3_alert", "tlsv1_alert", "failure in ssl library", "protocol error", "verify failed", "verification failed", "self signed", "self-signed", "not yet valid", "x509", "pkix"});
    /**
     * A hit here counts only for links that are not an EOFException, SocketException or
     * InterruptedIOException, and only if nothing later in the chain returns false.
     */
    public static final List<String> transientErrorMessages = kotlin.collections.CollectionsKt.listOf(new String[]{"connection closed by peer", "connection reset by peer", "connection reset", "broken pipe", "read timed out", "timed out", "software caused connection abort", "unexpected eof", "socket closed", "socket is closed", "network is unreachable", "no route to host", "i/o error during system call", "connection aborted", "recvfrom failed", "sendto failed", "econnreset", "etimedout", "epipe", "econnaborted", "enetunreach", "ehostunreach"});

    // Walks at most 8 links of the cause chain; any certificate, pinning or protocol failure makes the error non-transient.
    public static final boolean isTransientTlsError(SSLException error) {
        String messageLower;
        Intrinsics.checkNotNullParameter(error, "error");
        // The set is identity-based, so throwables that compare equal are still counted
        // separately. A cause chain that loops back on itself fails the add check and ends with
        // false instead of cycling forever.
        Set visitedThrowables = Collections.newSetFromMap(new IdentityHashMap());
        boolean transientFound = false;
        // Worked case: an SSLException with a null message whose cause is a SocketException with a
        // null message skips both phrase lists. The first link continues, the second sets
        // transientFound, and the chain ends with true.
        for (Throwable current = error; current != null; current = current.getCause()) {
            boolean stop = visitedThrowables.size() >= 8 || !visitedThrowables.add(current) || current instanceof SSLPeerUnverifiedException || (current instanceof CertificateException) || (current instanceof CertPathValidatorException) || (current instanceof GeneralSecurityException) || (current instanceof SecurityException);
            if (stop) {
                return false;
            }
            String message = current.getMessage();
            if (message != null) {
                String lowerCase = message.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                messageLower = lowerCase;
            } else {
                messageLower = null;
            }
            if (messageLower != null) {
                List list = pinningErrorMessages;
                if (!list.isEmpty()) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        String err = (String) it.next();
                        if (kotlin.text.StringsKt.contains(messageLower, err, false)) {
                            return false;
                        }
                    }
                }
            }
            // Socket-level exception types count as transient without looking at the message. For
            // other types, a null message or no transient phrase just moves on to the cause.
            if (!(current instanceof EOFException) && !(current instanceof SocketException) && !(current instanceof InterruptedIOException)) {
                if (messageLower == null) {
                    continue;
                }
                boolean matched = false;
                List list2 = transientErrorMessages;
                if (!list2.isEmpty()) {
                    Iterator it2 = list2.iterator();
                    while (it2.hasNext()) {
                        String err2 = (String) it2.next();
                        if (kotlin.text.StringsKt.contains(messageLower, err2, false)) {
                            matched = true;
                            break;
                        }
                    }
                }
                if (!matched) {
                    continue;
                }
            }
            // There is no return here, so later causes are still walked and a deeper security type
            // or pinning phrase can still turn the answer to false.
            transientFound = true;
        }
        return transientFound;
    }

    public static final OkHttpClient.Builder createPinnedClient(OkHttpClient base, String address, List<String> pins, PinnedTrustConfig trust) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(base, "base");
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(pins, "pins");
        // Every pin is registered for the value taken from address here. With an empty pins list,
        // the pinner holds no pins.
        String hostname = HttpUrl.get(address).host();
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        Iterator it = pins.iterator();
        while (it.hasNext()) {
            builder.add(hostname, (String) it.next());
        }
        CertificatePinner pinner = builder.build();
        OkHttpClient.Builder httpBuilder = base.newBuilder().certificatePinner(pinner).retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false);
        // The trust store is added only when trust is non-null and either pins were given or
        // RelayCache lists that address; otherwise the settings copied from base stay.
        // The builder is returned unbuilt, so the caller must call build.
        if (trust != null && (!pins.isEmpty() || RelayCache.INSTANCE.isListed(address))) {
            PemParser.INSTANCE.applyTrustStore(httpBuilder, base, trust);
        }
        return httpBuilder;
    }

    public static OkHttpClient.Builder createPinnedClient$default(OkHttpClient okHttpClient, String str, List list, PinnedTrustConfig pinnedTrustConfig, int i, Object obj) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        // Bit 8 of the mask marks trust as omitted and substitutes
        // RelayCache.INSTANCE.getPinSet(). An explicit null trust therefore skips the trust
        // store, while an omitted one uses getPinSet().
        if ((i & 8) != 0) {
            pinnedTrustConfig = RelayCache.INSTANCE.getPinSet();
        }
        return createPinnedClient(okHttpClient, str, list, pinnedTrustConfig);
    }
}
