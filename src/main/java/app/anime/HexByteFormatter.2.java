/*
 * Formats one byte as two lowercase hex digits; ConfigFetcher uses it to turn the bootstrap digest
 * into the discovery identifier.
 */
package app.anime;

import java.util.Arrays;

public final class HexByteFormatter extends r3.p_2 implements q3.l_2 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
        super(1);
    }

    public final CharSequence invoke(byte b) {
        String format;
        // Masking with 0xFF stops negative bytes from sign-extending, so (byte) -1 gives "ff"
        // rather than "ffffffff".
        r3.o_2.d((Object) (format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 0xFF)}, 1))), "format(...)");
        return format;
    }

    @Override
    public Object invoke(Object value) {
        return invoke(((Number) value).byteValue());
    }
}
