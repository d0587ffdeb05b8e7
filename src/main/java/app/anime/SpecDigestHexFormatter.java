/*
 * Formats one byte as two lowercase hex digits; sha256Hex uses it to join a digest into a cache
 * key.
 */
package app.anime;

import java.util.Arrays;

import q3.l_2;
import r3.o_2;
import r3.p_2;

public final class SpecDigestHexFormatter extends p_2 implements l_2 {
   public static final SpecDigestHexFormatter INSTANCE = new SpecDigestHexFormatter();

   public SpecDigestHexFormatter() {
      super(1);
   }

   public final CharSequence invoke(byte it) {
      CharSequence hex = String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
      o_2.d(hex, "format(...)");
      return hex;
   }

   @Override
   public Object invoke(Object o) {
      // Unboxes the generic argument and delegates, so -1 becomes ff.
      return invoke(((Number) o).byteValue());
   }
}
