/*
 * Formats one byte as two lowercase hex digits for removeCachedUri's key; its output must match
 * SpecDigestHexFormatter's so both produce equal keys.
 */
package app.anime;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class UriDigestHexFormatter extends Lambda implements Function1 {
   public static final UriDigestHexFormatter INSTANCE = new UriDigestHexFormatter();

   public UriDigestHexFormatter() {
      super(1);
   }

   public final CharSequence invoke(byte it) {
      CharSequence hex = String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
      Intrinsics.checkNotNullExpressionValue(hex, "format(...)");
      return hex;
   }

   @Override
   public Object invoke(Object o) {
      // Unboxes the argument and delegates; 0 gives 00.
      return invoke(((Number) o).byteValue());
   }
}
