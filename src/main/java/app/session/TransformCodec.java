/*
 * Validates transform parameters and passes payloads to XkCoreNative.transformApply. parseSpec
 * turns a JSON object into a Spec, and the Spec constructor rejects out-of-range values. encode
 * and decode then pick the request or response op list from the Spec by direction and hand the
 * remaining arguments to encodeRaw and decodeRaw. Those methods check array lengths, the profile
 * and the direction before the native call, which receives true for encoding and false for
 * decoding. Empty input short-circuits to an empty array without any native call.
 */
package app.session;

import com.eldetor.app.security.XkCoreNative;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransformCodec {
    public static final TransformCodec INSTANCE = new TransformCodec();

    /**
     * Holds one immutable set of transform parameters; the constructor arguments come in the order
     * version, epoch, profileId, reqOps, respOps, seed, rotateAt.
     */
    public static final class Spec {
        public final int profileId;
        public final long rotateAt;
        public final byte[] reqOps;
        public final byte[] respOps;
        public final byte[] seed;
        public final long epoch;
        public final int version;

        /**
         * Fields are assigned before validation, but any failed check throws, so no invalid Spec
         * reaches a caller. The arrays are stored as given, without copying.
         */
        public Spec(int i, long j, int i2, byte[] reqOps, byte[] respOps, byte[] seed, long j2) {
            this.version = i;
            this.epoch = j;
            this.profileId = i2;
            this.reqOps = reqOps;
            this.respOps = respOps;
            this.seed = seed;
            this.rotateAt = j2;
            if (i != 1) {
                throw new IllegalArgumentException("unsupported transform version");
            }
            if (j < 1) {
                throw new IllegalArgumentException("invalid transform epoch");
            }
            // profileId must lie in 1..255.
            if (1 > i2 || i2 >= 256) {
                throw new IllegalArgumentException("invalid transform profile_id");
            }
            // Both op lists must hold 2 to 4 ops here, while the raw methods accept a single op.
            TransformCodec.INSTANCE.requireOpsRange(reqOps, 2, 4);
            TransformCodec.INSTANCE.requireOpsRange(respOps, 2, 4);
            if (seed.length == 16) {
                return;
            }
            throw new IllegalArgumentException("invalid transform seed length");
        }

        /**
         * Direction 1 selects the request ops and 2 the response ops; any other value throws.
         */
        public final byte[] opsFor(int direction) {
            if (direction == 1) {
                return this.reqOps;
            }
            if (direction == 2) {
                return this.respOps;
            }
            throw new IllegalArgumentException("invalid transform direction " + direction);
        }

        public final int getProfileId() {
            return this.profileId;
        }

        public final byte[] getSeed() {
            return this.seed;
        }

        public final String toString() {
            return "Spec(version=" + this.version + ", epoch=" + this.epoch + ", profileId=" + this.profileId + ", reqOps=" + Arrays.toString(this.reqOps) + ", respOps=" + Arrays.toString(this.respOps) + ", seed=" + Arrays.toString(this.seed) + ", rotateAt=" + this.rotateAt + ")";
        }

        public final boolean equals(Object o2) {
            if (this == o2) {
                return true;
            }
            if (!(o2 instanceof Spec)) {
                return false;
            }
            Spec spec = (Spec) o2;
            return this.version == spec.version && this.epoch == spec.epoch && this.profileId == spec.profileId && kotlin.jvm.internal.Intrinsics.areEqual(this.reqOps, spec.reqOps) && kotlin.jvm.internal.Intrinsics.areEqual(this.respOps, spec.respOps) && kotlin.jvm.internal.Intrinsics.areEqual(this.seed, spec.seed) && this.rotateAt == spec.rotateAt;
        }

        public final int hashCode() {
            return (((((((((((this.version * 31) + Long.hashCode(this.epoch)) * 31) + this.profileId) * 31) + Arrays.hashCode(this.reqOps)) * 31) + Arrays.hashCode(this.respOps)) * 31) + Arrays.hashCode(this.seed)) * 31) + Long.hashCode(this.rotateAt);
        }
    }

    public final byte[] encode(byte[] input, Spec spec, byte[] master, int direction, long epoch, byte[] nonce) {
        return encodeRaw(input, spec.opsFor(direction), spec.getSeed(), spec.getProfileId(), master, direction, epoch, nonce);
    }

    public final byte[] encodeRaw(byte[] input, byte[] ops, byte[] seed, int profileId, byte[] master, int direction, long epoch, byte[] nonce) {
        requireOpsRange(ops, 1, 4);
        // Requires a 32-byte master key, a 16-byte seed and a 12-byte nonce; any other length
        // throws "Failed requirement.".
        if (master.length == 32 && seed.length == 16 && nonce.length == 12) {
            if ((1 > profileId || profileId >= 256) || (direction != 1 && direction != 2)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // An empty input is answered with a new empty array, and the native transform is
            // skipped.
            if (input.length == 0) {
                return new byte[0];
            }
            // The final true selects the encoding direction of the native transform; decodeRaw
            // passes false with otherwise identical arguments.
            return XkCoreNative.INSTANCE.transformApply(input, ops, seed, profileId, master, direction, epoch, nonce, true);
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    public final byte[] decode(byte[] input, Spec spec, byte[] master, int direction, long epoch, byte[] nonce) {
        return decodeRaw(input, spec.opsFor(direction), spec.getSeed(), spec.getProfileId(), master, direction, epoch, nonce);
    }

    public final byte[] decodeRaw(byte[] input, byte[] ops, byte[] seed, int profileId, byte[] master, int direction, long epoch, byte[] nonce) {
        // Performs the same checks as encodeRaw, so a payload that could not have been encoded is
        // rejected before the native call.
        requireOpsRange(ops, 1, 4);
        if (master.length == 32 && seed.length == 16 && nonce.length == 12) {
            if ((1 > profileId || profileId >= 256) || (direction != 1 && direction != 2)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            if (input.length == 0) {
                return new byte[0];
            }
            return XkCoreNative.INSTANCE.transformApply(input, ops, seed, profileId, master, direction, epoch, nonce, false);
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    public final Spec parseSpec(JSONObject json) throws JSONException {
        // A null JSON object yields a null Spec instead of an exception.
        if (json == null) {
            return null;
        }
        int i = json.getInt("v");
        long j5 = json.getLong("e");
        int i2 = json.getInt("p");
        String string = json.getString("or");
        // The "or" key feeds the request ops and "od" the response ops; "s" is the seed, and all
        // three are standard Base64.
        byte[] decodeStandard = Base64Codec.decodeStandard(string);
        String string2 = json.getString("od");
        byte[] decodeStandard2 = Base64Codec.decodeStandard(string2);
        String string3 = json.getString("s");
        // A missing "x" gives rotateAt 0; missing required keys make the JSON getters throw
        // JSONException.
        return new Spec(i, j5, i2, decodeStandard, decodeStandard2, Base64Codec.decodeStandard(string3), json.optLong("x", 0L));
    }

    public final void requireOpsRange(byte[] ops, int min, int max) {
        if (min > ops.length || ops.length > max) {
            throw new IllegalArgumentException("invalid transform ops length");
        }
        for (byte b : ops) {
            // Masking with 255 turns negative bytes into 128..255, so only op values 1..5 pass; 0
            // and 6 are rejected.
            int iAnd = b & 255;
            if (1 > iAnd || iAnd >= 6) {
                throw new IllegalArgumentException(("invalid transform op " + iAnd).toString());
            }
        }
    }
}
