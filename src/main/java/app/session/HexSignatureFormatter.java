/*
 * Formats one byte as two lowercase hex digits. executeRequest uses it to hex-encode the
 * ciphertext hash in the signed canonical string.
 */
package app.session;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HexSignatureFormatter extends Lambda implements Function1 {
    public static final HexSignatureFormatter INSTANCE = new HexSignatureFormatter();

    public HexSignatureFormatter() {
        super(1);
    }

    public final CharSequence format(byte b) {
        // Example: byte 0x0a prints "0a", because the %02x pattern pads to two digits.
        String format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 0xff)}, 1));
        return format;
    }

    @Override
    public Object invoke(Object value) {
        return format(((Number) value).byteValue());
    }
}
