/*
 * Formats one byte as two lowercase hex digits for removeCachedUri's key; its output must match
 * SpecDigestHexFormatter's so both produce equal keys.
 */
package app.anime;

import java.util.Arrays;

import q3.l_2;
import r3.o_2;
import r3.p_2;

public final class UriDigestHexFormatter extends p_2 implements l_2 {
   public static final UriDigestHexFormatter INSTANCE = new UriDigestHexFormatter();

   public UriDigestHexFormatter() {
      super(1);
   }

   public final CharSequence invoke(byte it) {
      CharSequence hex = String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
      o_2.d(hex, "format(...)");
      return hex;
   }

   @Override
   public Object invoke(Object o) {
      // Unboxes the argument and delegates; 0 gives 00.
      return invoke(((Number) o).byteValue());
   }
}
