/*
 * Turns one byte into two lowercase hex digits, used to write the account-id digest into the store
 * key.
 */
package app.anime;

import java.util.Arrays;

import q3.l_2;
import r3.o_2;
import r3.p_2;

public final class AccountIdHexFormatter extends p_2 implements l_2 {
   public static final AccountIdHexFormatter INSTANCE = new AccountIdHexFormatter();

   public AccountIdHexFormatter() {
      super(1);
   }

   public final CharSequence invoke(byte it) {
      CharSequence hex = String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
      o_2.d(hex, "format(...)");
      return hex;
   }

   @Override
   public Object invoke(Object o) {
      // Unboxes and delegates; byte -1 gives ff.
      return invoke(((Number) o).byteValue());
   }
}
