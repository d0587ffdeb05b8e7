/*
 * Formats one byte as two lowercase hex digits; masking with 0xff keeps negative bytes unsigned,
 * so -1 gives ff rather than a sign-extended value.
 */
package app.anime;

import java.util.Arrays;

public final class HexFormatter
extends kotlin.jvm.internal.Lambda
implements kotlin.jvm.functions.Function1 {
    public static final HexFormatter INSTANCE = new HexFormatter();

    public HexFormatter() {
        super(1);
    }

    public final CharSequence formatHexByte(byte value) {
        return String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(value & 0xff)}, 1));
    }

    @Override
    public Object invoke(Object value) {
        return this.formatHexByte(((Number) value).byteValue());
    }
}
