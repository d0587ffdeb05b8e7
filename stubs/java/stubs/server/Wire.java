/*
 * Stand-in for the backend, written for this project: the server side of the app's session wire
 * (app.session.SessionClient, HandshakeSession/SecureSession, FrameCodec, SignedEnvelopeVerifier).
 * Where the client code fixes a format (RSA-OAEP-SHA256 key wrap, HMAC-SHA256 "eldetor-wire-v2/"
 * key labels, AES-256-GCM with the frame header as associated data, the seq/session echo, the
 * SHA256withRSA {payload, signature} envelope, the "DHR3" reply magic) it is followed; the byte
 * layouts of the classes that are missing from the client (SecureSession, FrameCodec) are the ones
 * written down in stubs/README.md, and the client classes must match them.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class Wire {
    static final byte[] HANDSHAKE_REQUEST = ascii("DHQ3");
    static final byte[] HANDSHAKE_REPLY = ascii("DHR3");
    static final byte[] FRAME = ascii("DWF2");
    static final SecureRandom RANDOM = new SecureRandom();

    private Wire() {
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 255));
        return s.toString();
    }

    static byte[] sha256(byte[] b) {
        try {
            return java.security.MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, String label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(utf8(label));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            c.updateAAD(aad);
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("sealed data refused", e);
        }
    }

    /** RSA-OAEP with SHA-256 for digest and MGF1, as SessionClient.establishSession wraps. */
    static byte[] unwrapKey(PrivateKey trustKey, byte[] wrapped) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, trustKey,
                    new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            return rsa.doFinal(wrapped);
        } catch (Exception e) {
            throw new IllegalArgumentException("wrapped key refused", e);
        }
    }

    /** The {payload, signature} envelope that SignedEnvelopeVerifier.verifyEnvelope checks. */
    static byte[] envelope(PrivateKey trustKey, Map<String, Object> document) {
        try {
            byte[] payload = utf8(Json.write(document));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(trustKey);
            sig.update(payload);
            Base64.Encoder b64 = Base64.getEncoder();
            return utf8(Json.write(Json.of("payload", b64.encodeToString(payload),
                    "signature", b64.encodeToString(sig.sign()))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One handshake exchange (SecureSession in HANDSHAKE mode): the opened request and its keys. */
    static final class Handshake {
        final byte[] plain;
        final byte[] responseKey;
        final byte[] binding;

        Handshake(byte[] plain, byte[] responseKey, byte[] binding) {
            this.plain = plain;
            this.responseKey = responseKey;
            this.binding = binding;
        }

        /** "DHR3" | nonce[12] | AES-GCM(response key, AAD = "DHR3" | u32 status | binding). */
        byte[] seal(int status, byte[] body) {
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            byte[] aad = concat(HANDSHAKE_REPLY, ByteBuffer.allocate(4).putInt(status).array(), binding);
            return concat(HANDSHAKE_REPLY, nonce, gcm(Cipher.ENCRYPT_MODE, responseKey, nonce, aad, body));
        }
    }

    /**
     * "DHQ3" | u16 n | RSA-OAEP(K) [n] | nonce[12] | AES-GCM(HMAC(K, "eldetor-handshake-v3/request"),
     * AAD = "DHQ3" | binding). The binding is the request target (path and query) as the client
     * names it (ResourceFetcher passes url.getFile()).
     */
    static Handshake openHandshake(PrivateKey trustKey, String target, byte[] packet) {
        ByteBuffer in = ByteBuffer.wrap(packet);
        byte[] magic = new byte[4];
        in.get(magic);
        if (!java.util.Arrays.equals(magic, HANDSHAKE_REQUEST)) throw new IllegalArgumentException("not a handshake packet");
        byte[] wrapped = new byte[in.getShort() & 0xffff];
        in.get(wrapped);
        byte[] nonce = new byte[12];
        in.get(nonce);
        byte[] sealed = new byte[in.remaining()];
        in.get(sealed);
        byte[] key = unwrapKey(trustKey, wrapped);
        byte[] binding = utf8(target);
        byte[] plain = gcm(Cipher.DECRYPT_MODE, hmac(key, "eldetor-handshake-v3/request"), nonce,
                concat(HANDSHAKE_REQUEST, binding), sealed);
        return new Handshake(plain, hmac(key, "eldetor-handshake-v3/response"), binding);
    }

    /** FrameCodec.Frame as the stand-in reads and writes it. */
    static final class Frame {
        int direction;
        int signatureVersion;
        int profile;
        String session;
        long seq;
        long timestamp;
        byte[] nonce;
        byte[] signature = new byte[0];
        byte[] ciphertext = new byte[0];

        /** FrameCodec.serializeFrame: the header that is the GCM associated data. */
        byte[] header() {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(b);
                out.write(FRAME);
                out.writeByte(direction);
                out.writeByte(signatureVersion);
                out.writeByte(profile);
                byte[] sid = utf8(session);
                out.writeShort(sid.length);
                out.write(sid);
                out.writeLong(seq);
                out.writeLong(timestamp);
                out.write(nonce);
                return b.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** FrameCodec.packFrame: header | u16 n | signature | u32 n | ciphertext. */
        byte[] pack() {
            ByteBuffer sig = ByteBuffer.allocate(2 + signature.length).putShort((short) signature.length).put(signature);
            ByteBuffer ct = ByteBuffer.allocate(4 + ciphertext.length).putInt(ciphertext.length).put(ciphertext);
            return concat(header(), sig.array(), ct.array());
        }

        static Frame unpack(byte[] data, int expectedDirection) {
            ByteBuffer in = ByteBuffer.wrap(data);
            byte[] magic = new byte[4];
            in.get(magic);
            if (!java.util.Arrays.equals(magic, FRAME)) throw new IllegalArgumentException("not a frame");
            Frame f = new Frame();
            f.direction = in.get() & 255;
            if (f.direction != expectedDirection) throw new IllegalArgumentException("wrong direction");
            f.signatureVersion = in.get() & 255;
            f.profile = in.get() & 255;
            byte[] sid = new byte[in.getShort() & 0xffff];
            in.get(sid);
            f.session = new String(sid, StandardCharsets.UTF_8);
            f.seq = in.getLong();
            f.timestamp = in.getLong();
            f.nonce = new byte[12];
            in.get(f.nonce);
            f.signature = new byte[in.getShort() & 0xffff];
            in.get(f.signature);
            f.ciphertext = new byte[in.getInt()];
            in.get(f.ciphertext);
            if (in.hasRemaining()) throw new IllegalArgumentException("trailing frame bytes");
            return f;
        }
    }

    /** SessionClient.deriveWireKey: HMAC-SHA256(session key, "eldetor-wire-v2/" + label). */
    static byte[] wireKey(byte[] sessionKey, String label) {
        return hmac(sessionKey, "eldetor-wire-v2/" + label);
    }

    /** FrameCodec tagged fields: repeated u8 tag | u32 length | value. */
    static Map<Integer, byte[]> readTagged(byte[] data) {
        Map<Integer, byte[]> out = new java.util.HashMap<>();
        ByteBuffer in = ByteBuffer.wrap(data);
        while (in.hasRemaining()) {
            int tag = in.get() & 255;
            byte[] v = new byte[in.getInt()];
            in.get(v);
            out.put(tag, v);
        }
        return out;
    }

    static byte[] tagged(int tag, byte[] value) {
        return ByteBuffer.allocate(5 + value.length).put((byte) tag).putInt(value.length).put(value).array();
    }

    /** Tag 1 status (u32), tag 4 body: the reply FrameCodec.decodeTagged reads. */
    static byte[] taggedReply(int status, byte[] body) {
        return concat(tagged(1, ByteBuffer.allocate(4).putInt(status).array()), tagged(4, body));
    }
}
