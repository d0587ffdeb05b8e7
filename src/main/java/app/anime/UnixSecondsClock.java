/*
 * Supplies the wall-clock time as whole Unix seconds; RelayCache uses it as its default clock.
 */
package app.anime;

public final class UnixSecondsClock extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public static final UnixSecondsClock INSTANCE = new UnixSecondsClock();

   public UnixSecondsClock() {
      super(0);
   }

   @Override
   public final Long invoke() {
      return System.currentTimeMillis() / 1000L;
   }
}
