package app.session;

import kotlin.jvm.functions.Function1;
import okhttp3.Request;

/**
 * Signs a plain HTTP request of ResourceFetcher with the key a debug fetcher was given. A fetcher
 * without a key (every release fetcher: setPublicKey refuses outside debug mode) sends the request
 * as built.
 */
public final class RequestSigner {
    public static final RequestSigner INSTANCE = new RequestSigner();

    private RequestSigner() {
    }

    public final Request sign(Request request, byte[] body, KeyVerifier keyVerifier) {
        if (keyVerifier == null) {
            return request;
        }
        // The header layout of a debug signature is not known here.
        throw new UnsupportedOperationException("debug request signing");
    }

    /** The public key a debug fetcher announces and the function that signs with its private half. */
    public static final class KeyVerifier {
        public final byte[] publicKey;
        public final Function1<? super byte[], byte[]> signer;

        public KeyVerifier(byte[] publicKey, Function1<? super byte[], byte[]> signer) {
            this.publicKey = publicKey;
            this.signer = signer;
        }
    }
}
