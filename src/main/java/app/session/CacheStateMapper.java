/*
 * Encodes and decodes several length-checked big-endian binary records. The main one is a frame.
 * serializeFrame writes a header of magic bytes, a kind byte (1 or 2), session length, signature
 * version and transform profile bytes, seq, timestamp, a 12-byte nonce and the UTF-8 session id.
 * packFrame appends a 4-byte ciphertext length, a 2-byte signature length, the ciphertext and the
 * signature, and deserializeFrame reads that layout back into a Frame. packRaw, encodeRequest,
 * decodeTagged and toJsonEnvelope handle simpler length-prefixed records, and every broken bound
 * throws IllegalArgumentException with the message "Failed requirement.".
 */
package app.session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class CacheStateMapper {
    public static final CacheStateMapper INSTANCE = new CacheStateMapper();

    /**
     * Holder for one frame; the byte arrays are stored and returned by reference without copying,
     * so a change made through a getter is visible in the frame.
     */
    public static final class Frame {

        public final String session;

        /**
         * Written and read as an 8-byte big-endian long, as is timestamp.
         */
        public final long seq;

        public final long timestamp;

        /**
         * Always exactly 12 bytes on the wire; serializeFrame rejects any other length.
         */
        public final byte[] nonce;

        /**
         * Only 0 or 1 is accepted when encoding or decoding, and kind 2 frames require 0.
         */
        public final int signatureVersion;

        public final byte[] ciphertext;

        public final byte[] signature;

        /**
         * Travels as one unsigned byte, so only 0..255 can be encoded.
         */
        public final int transformProfile;

        public Frame(String session, long seq, long timestamp, byte[] nonce, int signatureVersion, byte[] ciphertext, byte[] signature, int transformProfile) {
            Intrinsics.checkNotNullParameter(session, "session");
            Intrinsics.checkNotNullParameter(nonce, "nonce");
            Intrinsics.checkNotNullParameter(ciphertext, "ciphertext");
            Intrinsics.checkNotNullParameter(signature, "signature");
            this.session = session;
            this.seq = seq;
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.signatureVersion = signatureVersion;
            this.ciphertext = ciphertext;
            this.signature = signature;
            this.transformProfile = transformProfile;
        }

        public final String getSession() {
            return this.session;
        }

        public final long getSeq() {
            return this.seq;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public final byte[] getNonce() {
            return this.nonce;
        }

        public final int getSignatureVersion() {
            return this.signatureVersion;
        }

        public final byte[] getCiphertext() {
            return this.ciphertext;
        }

        public final byte[] getSignature() {
            return this.signature;
        }

        /**
         * Kotlin default-argument constructor: mask bit 64 replaces the signature with an empty
         * array and bit 128 sets the transform profile to 0; all other arguments are used as
         * given.
         */
        public Frame(String session, long seq, long timestamp, byte[] nonce, int signatureVersion, byte[] ciphertext, byte[] signature, int transformProfile, int mask, DefaultConstructorMarker marker) {
            this(session, seq, timestamp, nonce, signatureVersion, ciphertext, (mask & 64) != 0 ? new byte[0] : signature, (mask & 128) != 0 ? 0 : transformProfile);
        }

        public final int getTransformProfile() {
            return this.transformProfile;
        }

        public final Frame copy(String session, long seq, long timestamp, byte[] nonce, int signatureVersion, byte[] ciphertext, byte[] signature, int transformProfile) {
            Intrinsics.checkNotNullParameter(session, "session");
            Intrinsics.checkNotNullParameter(nonce, "nonce");
            Intrinsics.checkNotNullParameter(ciphertext, "ciphertext");
            Intrinsics.checkNotNullParameter(signature, "signature");
            return new Frame(session, seq, timestamp, nonce, signatureVersion, ciphertext, signature, transformProfile);
        }

        /**
         * Each mask bit, 1 through 128 in parameter order, takes that field from the existing
         * frame instead of the argument, so a mask of 254 copies everything except the session.
         */
        public static Frame copy$default(Frame frame, String session, long seq, long timestamp, byte[] nonce, int signatureVersion, byte[] ciphertext, byte[] signature, int transformProfile, int mask, Object marker) {
            if ((mask & 1) != 0) {
                session = frame.session;
            }
            if ((mask & 2) != 0) {
                seq = frame.seq;
            }
            long resolvedSeq = seq;
            if ((mask & 4) != 0) {
                timestamp = frame.timestamp;
            }
            long resolvedTimestamp = timestamp;
            if ((mask & 8) != 0) {
                nonce = frame.nonce;
            }
            byte[] resolvedNonce = nonce;
            if ((mask & 16) != 0) {
                signatureVersion = frame.signatureVersion;
            }
            int resolvedSignatureVersion = signatureVersion;
            if ((mask & 32) != 0) {
                ciphertext = frame.ciphertext;
            }
            byte[] resolvedCiphertext = ciphertext;
            if ((mask & 64) != 0) {
                signature = frame.signature;
            }
            byte[] resolvedSignature = signature;
            if ((mask & 128) != 0) {
                transformProfile = frame.transformProfile;
            }
            return frame.copy(session, resolvedSeq, resolvedTimestamp, resolvedNonce, resolvedSignatureVersion, resolvedCiphertext, resolvedSignature, transformProfile);
        }

        @Override
        public String toString() {
            return "Frame(session=" + this.session + ", seq=" + this.seq + ", timestamp=" + this.timestamp + ", nonce=" + Arrays.toString(this.nonce) + ", signatureVersion=" + this.signatureVersion + ", ciphertext=" + Arrays.toString(this.ciphertext) + ", signature=" + Arrays.toString(this.signature) + ", transformProfile=" + this.transformProfile + ")";
        }

        @Override
        public int hashCode() {
            // Array fields contribute by content through Arrays.hashCode, each step multiplying by
            // 31 before adding the next field.
            return (((((((((((((this.session.hashCode() * 31) + Long.hashCode(this.seq)) * 31) + Long.hashCode(this.timestamp)) * 31) + Arrays.hashCode(this.nonce)) * 31) + Integer.hashCode(this.signatureVersion)) * 31) + Arrays.hashCode(this.ciphertext)) * 31) + Arrays.hashCode(this.signature)) * 31) + Integer.hashCode(this.transformProfile);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Frame)) {
                return false;
            }
            Frame frame = (Frame) other;
            return Intrinsics.areEqual(this.session, frame.session) && this.seq == frame.seq && this.timestamp == frame.timestamp && Intrinsics.areEqual(this.nonce, frame.nonce) && this.signatureVersion == frame.signatureVersion && Intrinsics.areEqual(this.ciphertext, frame.ciphertext) && Intrinsics.areEqual(this.signature, frame.signature) && this.transformProfile == frame.transformProfile;
        }
    }

    public final Frame deserializeFrame(byte[] raw, int kind) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        // 59 is the smallest legal frame: a 36-byte header with a 1-byte session, 6 bytes of
        // length fields and 16 bytes of ciphertext; the upper bound caps input at 2097152 bytes.
        if (!(59 <= raw.length && raw.length < 2097153)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        // The first four bytes must equal a fixed magic value and the kind byte must equal the
        // caller's expected kind, so a frame of another kind is rejected here.
        if (buf.getInt() != 1145722674 || (buf.get() & 255) != kind) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Masking with 255 reads these bytes unsigned, so the length, version and profile come out
        // as 0..255 rather than negative.
        int sessionLen = buf.get() & 255;
        int signatureVersion = buf.get() & 255;
        int transformProfile = buf.get() & 255;
        if (!(1 <= sessionLen && sessionLen < 97)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(signatureVersion >= 0 && signatureVersion < 2)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Makes sure the header, the session bytes and the six length bytes are present before
        // they are read; a 96-byte session, for example, needs at least 138 bytes.
        if (raw.length < sessionLen + 42) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Fields are read in exactly the order serializeFrame and packFrame write them, so
        // changing the order on either side breaks the format.
        long seq = buf.getLong();
        long timestamp = buf.getLong();
        byte[] nonce = new byte[12];
        buf.get(nonce);
        byte[] sessionBytes = new byte[sessionLen];
        buf.get(sessionBytes);
        // Decoded as UTF-8; new String replaces malformed sequences rather than failing.
        String session = new String(sessionBytes, Charsets.UTF_8);
        int ctLen = buf.getInt();
        int sigLen = buf.getShort() & 65535;
        // ctLen is a signed int, so the lower bound of 16 also rejects negative lengths.
        if (!(ctLen >= 16 && ctLen <= 2097152 && sigLen <= 80)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Summed as longs so the comparison cannot overflow; the two lengths must cover exactly
        // the remaining bytes, so trailing data is rejected.
        if (((long) ctLen) + ((long) sigLen) != buf.remaining()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Kind 2 frames must be unsigned: signature version 0 and an empty signature.
        if (kind == 2 && (signatureVersion != 0 || sigLen != 0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] ciphertext = new byte[ctLen];
        buf.get(ciphertext);
        byte[] signature = new byte[sigLen];
        buf.get(signature);
        return new Frame(session, seq, timestamp, nonce, signatureVersion, ciphertext, signature, transformProfile);
    }

    /**
     * Writes only the header; packFrame adds the lengths and payload. The buffer is exactly 36
     * bytes plus the session (4 magic, four single bytes, two 8-byte longs, 12 nonce bytes), so
     * array() returns only written bytes.
     */
    public final byte[] serializeFrame(int kind, Frame f) {
        Intrinsics.checkNotNullParameter(f, "f");
        byte[] sessionBytes = f.getSession().getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(sessionBytes, "getBytes(...)");
        // Only kinds 1 and 2 can be written.
        if (!(1 <= kind && kind < 3)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Measured in UTF-8 bytes, not characters, and must stay within 1..96 to fit the one-byte
        // length field that deserializeFrame accepts.
        if (!(1 <= sessionBytes.length && sessionBytes.length < 97)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (f.getNonce().length != 12) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(f.getSignatureVersion() >= 0 && f.getSignatureVersion() < 2)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Cast to a byte below, so values above 127 are stored as negative bytes and read back
        // unsigned by deserializeFrame.
        if (!(f.getTransformProfile() >= 0 && f.getTransformProfile() < 256)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ByteBuffer buf = allocateBuffer(36 + sessionBytes.length);
        buf.put(new byte[]{'D', 'J', 'W', '2'});
        buf.put((byte) kind);
        buf.put((byte) sessionBytes.length);
        buf.put((byte) f.getSignatureVersion());
        buf.put((byte) f.getTransformProfile());
        buf.putLong(f.getSeq());
        buf.putLong(f.getTimestamp());
        buf.put(f.getNonce());
        buf.put(sessionBytes);
        byte[] array = buf.array();
        Intrinsics.checkNotNullExpressionValue(array, "array(...)");
        return array;
    }

    public final byte[] packRaw(byte[] raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        // The 8-byte header counts toward the 32768-byte cap, so raw can be at most 32760 bytes.
        if (raw.length + 8 > 32768) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ByteBuffer buf = allocateBuffer(8 + raw.length);
        // A fixed magic int, then the payload length, then the payload.
        buf.putInt(1145718834);
        buf.putInt(raw.length);
        buf.put(raw);
        byte[] array = buf.array();
        Intrinsics.checkNotNullExpressionValue(array, "array(...)");
        return array;
    }

    /**
     * serializeFrame runs first, so its header checks come before the payload checks; the size
     * limit covers the whole output. A 10-byte session, 16-byte ciphertext and no signature give
     * 46 + 6 + 16 = 68 bytes.
     */
    public final byte[] packFrame(int kind, Frame f) {
        Intrinsics.checkNotNullParameter(f, "f");
        byte[] metadata = serializeFrame(kind, f);
        if (f.getCiphertext().length < 16) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (f.getSignature().length > 80) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (metadata.length + 6 + f.getCiphertext().length + f.getSignature().length > 2097152) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (kind == 2 && (f.getSignatureVersion() != 0 || f.getSignature().length != 0)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ByteBuffer buf = allocateBuffer(metadata.length + 6 + f.getCiphertext().length + f.getSignature().length);
        buf.put(metadata);
        buf.putInt(f.getCiphertext().length);
        // The signature length is at most 80 here, so the short cast never truncates.
        buf.putShort((short) f.getSignature().length);
        buf.put(f.getCiphertext());
        buf.put(f.getSignature());
        byte[] array = buf.array();
        Intrinsics.checkNotNullExpressionValue(array, "array(...)");
        return array;
    }

    /**
     * Method, path, token and body are each written as a 4-byte length followed by their bytes, in
     * that order; the strings are encoded as UTF-8.
     */
    public final byte[] encodeRequest(String method, String path, String token, byte[] body) {
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(path, "path");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(body, "body");
        byte[] methodBytes = method.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(methodBytes, "getBytes(...)");
        byte[] pathBytes = path.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(pathBytes, "getBytes(...)");
        byte[] tokenBytes = token.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(tokenBytes, "getBytes(...)");
        List<byte[]> parts = CollectionsKt.listOf(new byte[][]{methodBytes, pathBytes, tokenBytes, body});
        // Limits are in bytes: method up to 6, path up to 8192, token up to 4096; the body is
        // bounded only by the total.
        if (parts.get(0).length > 6 || parts.get(1).length > 8192 || parts.get(2).length > 4096) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Starts at 16 for the four 4-byte length prefixes; "GET", "/a", token "t" and an empty
        // body give 16 + 3 + 2 + 1 = 22 bytes.
        long total = 16L;
        for (byte[] part : parts) {
            total += (long) part.length;
        }
        // Summed as a long and capped at 2097152, so the int cast for the allocation cannot
        // overflow.
        if (total > 2097152L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ByteBuffer buf = allocateBuffer((int) total);
        for (byte[] part : parts) {
            buf.putInt(part.length);
            buf.put(part);
        }
        byte[] array = buf.array();
        Intrinsics.checkNotNullExpressionValue(array, "array(...)");
        return array;
    }

    /**
     * Reads a 2-byte unsigned tag and a 4-byte length; the tag must be 100..599 and the length
     * must equal exactly the bytes that follow, so 6 bytes is the minimum, carrying an empty body.
     */
    public final Pair<Integer, byte[]> decodeTagged(byte[] raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        if (!(6 <= raw.length && raw.length < 2097153)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        int tag = buf.getShort() & 65535;
        int len = buf.getInt();
        if (!(100 <= tag && tag < 600) || len != buf.remaining()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] body = new byte[len];
        buf.get(body);
        return TuplesKt.to(Integer.valueOf(tag), body);
    }

    /**
     * The 10-byte header is a fixed magic int, a 4-byte payload length and a 2-byte signature
     * length; the whole record is capped at 32768 bytes.
     */
    public final JSONObject toJsonEnvelope(byte[] raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        if (!(10 <= raw.length && raw.length < 32769)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        if (buf.getInt() != 1145721650) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int payloadLen = buf.getInt();
        int sigLen = buf.getShort() & 65535;
        // Negative payload lengths are rejected, and the signature must be 128 to 1024 bytes.
        if (!(payloadLen >= 0 && 128 <= sigLen && sigLen < 1025)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Long addition avoids overflow, and the lengths must account for every remaining byte.
        if (((long) payloadLen) + ((long) sigLen) != buf.remaining()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] payload = new byte[payloadLen];
        buf.get(payload);
        byte[] signature = new byte[sigLen];
        buf.get(signature);
        try {
            // Both byte arrays go into the JSON object as strings from
            // SignedEnvelopeVerifier.encodeBase64, under the keys payload and signature.
            return new JSONObject().put("payload", SignedEnvelopeVerifier.INSTANCE.encodeBase64(payload)).put("signature", SignedEnvelopeVerifier.INSTANCE.encodeBase64(signature));
        } catch (JSONException e) {
            // The helper never returns; the throw keyword here only satisfies the compiler.
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows the exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred at the call site, so the checked exception passes out without a throws
        // clause and the cast does no runtime check.
        throw (T) thrown;
    }

    /**
     * Every encoder here allocates exactly the bytes it writes, so array() returns the full
     * message; big-endian order matches the wrapped buffers the decoders read.
     */
    public final ByteBuffer allocateBuffer(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.BIG_ENDIAN);
    }

}
