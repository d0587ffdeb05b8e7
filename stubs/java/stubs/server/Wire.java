/*
 * Stand-in for the backend, written for this project: the server side of the app's session wire
 * (app.session.SessionClient, HandshakeSession/SecureSession/TransportProfile, CacheStateMapper,
 * SignedEnvelopeVerifier). It follows the layouts those classes fix: the "DHQ3"/"DHR3" handshake
 * packets, the "DJW2" frame, encodeRequest/decodeTagged, the "DJH2"/"DJS2" plain records
 * (packRaw/toJsonEnvelope), RSA-OAEP-SHA256 key wrap and HMAC-SHA256 "eldetor-wire-v2/" key labels.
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
    static final byte[] FRAME = ascii("DJW2");
    static final byte[] PLAIN = ascii("DJH2");
    static final byte[] SIGNED = ascii("DJS2");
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

    /** CacheStateMapper.Frame (SessionClient's frame codec) as the stand-in reads and writes it. */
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

        /** serializeFrame: "DJW2" | u8 kind | u8 session length | u8 signature version | u8 profile | u64 seq | u64 timestamp | nonce[12] | session. */
        byte[] header() {
            byte[] sid = utf8(session);
            return ByteBuffer.allocate(36 + sid.length).put(FRAME).put((byte) direction).put((byte) sid.length)
                    .put((byte) signatureVersion).put((byte) profile).putLong(seq).putLong(timestamp).put(nonce).put(sid).array();
        }

        /** packFrame: header | u32 ciphertext length | u16 signature length | ciphertext | signature. */
        byte[] pack() {
            ByteBuffer tail = ByteBuffer.allocate(6 + ciphertext.length + signature.length).putInt(ciphertext.length)
                    .putShort((short) signature.length).put(ciphertext).put(signature);
            return concat(header(), tail.array());
        }

        static Frame unpack(byte[] data, int expectedDirection) {
            ByteBuffer in = ByteBuffer.wrap(data);
            byte[] magic = new byte[4];
            in.get(magic);
            if (!java.util.Arrays.equals(magic, FRAME)) throw new IllegalArgumentException("not a frame");
            Frame f = new Frame();
            f.direction = in.get() & 255;
            if (f.direction != expectedDirection) throw new IllegalArgumentException("wrong direction");
            byte[] sid = new byte[in.get() & 255];
            f.signatureVersion = in.get() & 255;
            f.profile = in.get() & 255;
            f.seq = in.getLong();
            f.timestamp = in.getLong();
            f.nonce = new byte[12];
            in.get(f.nonce);
            in.get(sid);
            f.session = new String(sid, StandardCharsets.UTF_8);
            f.ciphertext = new byte[in.getInt()];
            f.signature = new byte[in.getShort() & 0xffff];
            in.get(f.ciphertext);
            in.get(f.signature);
            if (in.hasRemaining()) throw new IllegalArgumentException("trailing frame bytes");
            return f;
        }
    }

    /** SessionClient.deriveWireKey: HMAC-SHA256(session key, "eldetor-wire-v2/" + label). */
    static byte[] wireKey(byte[] sessionKey, String label) {
        return hmac(sessionKey, "eldetor-wire-v2/" + label);
    }

    /** CacheStateMapper.encodeRequest: method, path (with query), token, body, each u32 length | bytes. */
    static String[] readRequest(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data);
        String[] out = new String[4];
        for (int i = 0; i < 4; i++) {
            byte[] v = new byte[in.getInt()];
            in.get(v);
            out[i] = new String(v, StandardCharsets.UTF_8);
        }
        if (in.hasRemaining()) throw new IllegalArgumentException("trailing request bytes");
        return out;
    }

    /** CacheStateMapper.decodeTagged: u16 status (100..599) | u32 length | body. */
    static byte[] taggedReply(int status, byte[] body) {
        return ByteBuffer.allocate(6 + body.length).putShort((short) status).putInt(body.length).put(body).array();
    }

    /**
     * The plain handshake bodies, as CacheStateMapper lays them out: a request is packRaw's
     * "DJH2" | u32 n | JSON (a bare JSON body is read too), a 2xx reply is toJsonEnvelope's
     * "DJS2" | u32 payload length | u16 signature length | payload | SHA256withRSA signature.
     */
    static byte[] unwrapPlain(byte[] data) {
        if (data.length < 8 || !java.util.Arrays.equals(java.util.Arrays.copyOf(data, 4), PLAIN)) return data;
        ByteBuffer in = ByteBuffer.wrap(data, 4, data.length - 4);
        byte[] v = new byte[in.getInt()];
        in.get(v);
        return v;
    }

    static byte[] signedRecord(PrivateKey trustKey, Map<String, Object> document) {
        try {
            byte[] payload = utf8(Json.write(document));
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(trustKey);
            sig.update(payload);
            byte[] s = sig.sign();
            return ByteBuffer.allocate(10 + payload.length + s.length).put(SIGNED).putInt(payload.length)
                    .putShort((short) s.length).put(payload).put(s).array();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
