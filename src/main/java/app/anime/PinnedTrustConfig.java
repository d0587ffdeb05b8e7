/*
 * Bundles a certificate list, a set of SPKI pins, an SSLSocketFactory and an X509TrustManager so
 * they travel together. Each argument goes through r3.o_2.e with its name before being stored.
 */
package app.anime;

import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public final class PinnedTrustConfig {
    /**
     * Stored by reference with no getter, so it is readable only through this public field; later
     * changes to the caller's list show here.
     */
    public final List certificates;
    public final Set spkiPins;
    public final SSLSocketFactory sslSocketFactory;
    public final X509TrustManager trustManager;

    public PinnedTrustConfig(List certificates, Set spkiPins, SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(certificates, "certificates");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(spkiPins, "spkiPins");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sslSocketFactory, "sslSocketFactory");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(trustManager, "trustManager");
        this.certificates = certificates;
        this.spkiPins = spkiPins;
        this.sslSocketFactory = sslSocketFactory;
        this.trustManager = trustManager;
    }

    public final Set getSpkiPins() {
        return this.spkiPins;
    }

    public final SSLSocketFactory getSslSocketFactory() {
        return this.sslSocketFactory;
    }

    public final X509TrustManager getTrustManager() {
        return this.trustManager;
    }
}
