/*
 * Formats one byte as two lowercase hex digits, and serves as the joinToString transform that
 * builds the key-proof hash string in establishSession.
 */
package app.session;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HexByteFormatter extends Lambda implements Function1 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
        super(1);
    }

    public final CharSequence format(byte b) {
        // Masking with 0xff reads the byte as unsigned, so -1 becomes 255 and prints "ff".
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 0xff)}, 1));
        return format;
    }

    @Override
    public Object invoke(Object value) {
        return format(((Number) value).byteValue());
    }
}
