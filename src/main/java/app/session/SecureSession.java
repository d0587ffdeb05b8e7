/*
 * Seals one request body for the server and opens the reply to it, keeping the random key K in the
 * instance between the two steps. The constructor does all the request work at once and throws
 * IllegalStateException on a crypto error. getPacket then gives the bytes to send, and
 * decodeResponse must be called on the same instance, because only it holds K and the binding.
 */
package app.session;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.Charsets;

/**
 * One sealed request and its reply. A fresh 32-byte key K is wrapped with RSA-OAEP (SHA-256, MGF1
 * SHA-256) under the server's public key; the body is sealed with AES-256-GCM under
 * HMAC-SHA256(K, label + "/request"), bound to the target. packet is
 * magic | u16 n | wrapped K | nonce[12] | ciphertext. A reply, of any status, is
 * magic | nonce[12] | ciphertext under HMAC-SHA256(K, label + "/response"), bound to status and
 * target.
 */
public final class SecureSession {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * K is kept only here, and derive reads it for both directions.
     */
    private final byte[] key = new byte[32];
    /**
     * The binding is authenticated in both directions, so a reply meant for a different target
     * fails its tag check.
     */
    private final byte[] binding;
    private final TransportProfile profile;
    private final byte[] packet;

    public SecureSession(PublicKey publicKey, String requestBinding, byte[] plaintextBody, TransportProfile profile) {
        this.profile = profile;
        this.binding = requestBinding.getBytes(Charsets.UTF_8);
        try {
            RANDOM.nextBytes(key);
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] wrapped = rsa.doFinal(key);
            byte[] magic = profile.requestMagic.getBytes(Charsets.UTF_8);
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.ENCRYPT_MODE, derive("/request"), new GCMParameterSpec(128, nonce));
            // Magic and binding are additional data: they are not encrypted, but changing either
            // makes the server's check fail.
            gcm.updateAAD(concat(magic, binding));
            byte[] sealed = gcm.doFinal(plaintextBody);
            // For example, a 4-byte magic, a 256-byte wrap from a 2048-bit key and a 100-byte body
            // sealed to 116 bytes (with its 16-byte tag) give 4+2+256+12+116 = 390 bytes.
            ByteBuffer buf = ByteBuffer.allocate(magic.length + 2 + wrapped.length + 12 + sealed.length);
            buf.put(magic).putShort((short) wrapped.length).put(wrapped).put(nonce).put(sealed);
            this.packet = buf.array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // This check runs after sealing, so a body that pushes the packet over the profile's limit
        // throws IllegalArgumentException.
        if (packet.length > profile.maxPacketBytes) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final byte[] getPacket() {
        return packet;
    }

    public final byte[] decodeResponse(int statusCode, byte[] raw) {
        byte[] magic = profile.responseMagic.getBytes(Charsets.UTF_8);
        // The smallest valid reply is the magic plus a 12-byte nonce plus a 16-byte tag, which is
        // 32 bytes with a 4-byte magic, even when the reply is empty.
        if (raw.length > profile.maxPacketBytes || raw.length < magic.length + 12 + 16
                || !Arrays.equals(Arrays.copyOf(raw, magic.length), magic)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        try {
            Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
            gcm.init(Cipher.DECRYPT_MODE, derive("/response"), new GCMParameterSpec(128, raw, magic.length, 12));
            // The status goes in as a 4-byte big-endian int, so a reply paired with a different
            // status fails its tag check, which shows up as IllegalStateException.
            gcm.updateAAD(concat(magic, ByteBuffer.allocate(4).putInt(statusCode).array(), binding));
            return gcm.doFinal(raw, magic.length + 12, raw.length - magic.length - 12);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private SecretKeySpec derive(String direction) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // HMAC-SHA256 gives 32 bytes, exactly an AES-256 key, and the different direction suffixes
        // keep the request and response keys apart.
        return new SecretKeySpec(mac.doFinal((profile.keyLabel + direction).getBytes(Charsets.UTF_8)), "AES");
    }

    private static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteBuffer buf = ByteBuffer.allocate(size);
        for (byte[] part : parts) {
            buf.put(part);
        }
        return buf.array();
    }
}
