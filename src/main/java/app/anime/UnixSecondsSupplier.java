/*
 * Supplies whole Unix seconds from the wall clock; initialize hands it to restoreFromCache as the
 * RelayCache clock.
 */
package app.anime;

public final class UnixSecondsSupplier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public static final UnixSecondsSupplier INSTANCE = new UnixSecondsSupplier();

   public UnixSecondsSupplier() {
      super(0);
   }

   @Override
   public final Long invoke() {
      return System.currentTimeMillis() / 1000L;
   }
}
