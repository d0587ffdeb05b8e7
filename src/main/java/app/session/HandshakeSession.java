/*
 * Wraps a SecureSession in handshake mode that is built with the public key from
 * SignedEnvelopeVerifier. getOutput exposes the packet to send, and transform passes the response
 * status and body to the session for decoding.
 */
package app.session;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class HandshakeSession {
    public final SecureSession session;

    public HandshakeSession(String target, byte[] plain) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // All crypto work happens in the SecureSession constructor, so its exceptions surface from
        // this constructor.
        this.session = new SecureSession(SignedEnvelopeVerifier.INSTANCE.getPublicKey(), target, plain, TransportProfile.HANDSHAKE);
    }

    public final byte[] getOutput() {
        return this.session.getPacket();
    }

    public final byte[] transform(int statusCode, byte[] raw) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The status code is passed along with the raw body, so the session can treat responses
        // differently by status.
        return this.session.decodeResponse(statusCode, raw);
    }
}
