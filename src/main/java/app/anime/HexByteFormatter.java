/*
 * Formats one byte as two lowercase hex digits, reading it as unsigned.
 */
package app.anime;

import java.util.Arrays;

public final class HexByteFormatter
extends r3.p_2
implements q3.l_2 {
    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
        super(1);
    }

    public final CharSequence invoke(byte value) {
        String string = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
        r3.o_2.d(string, "format(...)");
        return string;
    }

    @Override
    public Object invoke(Object object) {
        // Any Number is narrowed with byteValue, so Integer 300 becomes 44 and prints as 2c, and
        // byte -1 prints as ff.
        return this.invoke(((Number)object).byteValue());
    }
}
