/*
 * Formats one byte as two lowercase hex digits; sha256Hex uses it to join a digest into a cache
 * key.
 */
package app.anime;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SpecDigestHexFormatter extends Lambda implements Function1 {
   public static final SpecDigestHexFormatter INSTANCE = new SpecDigestHexFormatter();

   public SpecDigestHexFormatter() {
      super(1);
   }

   public final CharSequence invoke(byte it) {
      CharSequence hex = String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
      Intrinsics.checkNotNullExpressionValue(hex, "format(...)");
      return hex;
   }

   @Override
   public Object invoke(Object o) {
      // Unboxes the generic argument and delegates, so -1 becomes ff.
      return invoke(((Number) o).byteValue());
   }
}
