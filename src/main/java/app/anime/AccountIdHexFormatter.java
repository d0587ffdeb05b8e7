/*
 * Turns one byte into two lowercase hex digits, used to write the account-id digest into the store
 * key.
 */
package app.anime;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class AccountIdHexFormatter extends Lambda implements Function1 {
   public static final AccountIdHexFormatter INSTANCE = new AccountIdHexFormatter();

   public AccountIdHexFormatter() {
      super(1);
   }

   public final CharSequence invoke(byte it) {
      CharSequence hex = String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
      Intrinsics.checkNotNullExpressionValue(hex, "format(...)");
      return hex;
   }

   @Override
   public Object invoke(Object o) {
      // Unboxes and delegates; byte -1 gives ff.
      return invoke(((Number) o).byteValue());
   }
}
