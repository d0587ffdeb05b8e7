/*
 * Formats one byte as two lowercase hex digits, reading it as unsigned; ConfigFetcher uses it to turn
 * the bootstrap digest into the discovery identifier.
 */
package app.anime;

import java.util.Arrays;

public final class HexByteFormatter
extends kotlin.jvm.internal.Lambda
implements kotlin.jvm.functions.Function1 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
        super(1);
    }

    public final CharSequence invoke(byte b) {
        String format;
        // Masking with 0xFF stops negative bytes from sign-extending, so (byte) -1 gives "ff"
        // rather than "ffffffff".
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue((Object) (format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 0xFF)}, 1))), "format(...)");
        return format;
    }

    @Override
    public Object invoke(Object object) {
        // Any Number is narrowed with byteValue, so Integer 300 becomes 44 and prints as 2c, and
        // byte -1 prints as ff.
        return this.invoke(((Number)object).byteValue());
    }
}
