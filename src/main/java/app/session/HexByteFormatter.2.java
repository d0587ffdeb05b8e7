/*
 * Formats a single byte as two lowercase hex digits, used to render digest bytes as text.
 */
package app.session;

import java.util.Arrays;

public final class HexByteFormatter extends r3.p_2 implements q3.l_2 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        return invoke(((Number) obj).byteValue());
    }

    public final CharSequence invoke(byte b) {
        // Masking with 255 maps signed bytes into 0..255, so -1 prints as "ff" and 10 prints as
        // "0a".
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 255)}, 1));
        return format;
    }
}
