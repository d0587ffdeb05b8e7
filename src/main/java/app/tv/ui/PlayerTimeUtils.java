/*
 * Stateless time helpers for playback: a staleness test, a retry delay that grows in steps with
 * elapsed time, a bounded seek target and signed offset text. They share no fields, so the order
 * of calls does not matter.
 */
package app.tv.ui;

import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.ranges.RangesKt;

public final class PlayerTimeUtils {
   public static final PlayerTimeUtils INSTANCE = new PlayerTimeUtils();

   // True when a previous time is set and at least 1200 has passed since it.
   public final boolean isStale(long now, long lastTime) {
      boolean stale;
      // A lastTime of zero or less means unset and always yields false. With now 2000 and lastTime
      // 800 the gap is exactly 1200, which counts as stale.
      if (lastTime > 0L && now - lastTime >= 1200L) {
         stale = true;
      } else {
         stale = false;
      }

      return stale;
   }

   public final long retryInterval(long elapsed) {
      long interval;
      // Upper bounds are exclusive, so elapsed 1200 gets 15000, and a negative elapsed gets 5000.
      if (elapsed < 1200L) {
         interval = 5000L;
      } else if (elapsed < 2800L) {
         interval = 15000L;
      } else if (elapsed < 5000L) {
         interval = 30000L;
      } else {
         interval = 60000L;
      }

      return interval;
   }

   // Adds delta to position, clamped to [0, duration]; a non-positive duration means no upper bound.
   public final long clampPosition(long position, long delta, long duration) {
      long upperBound;
      if (duration > 0L) {
         upperBound = duration;
      } else {
         upperBound = Long.MAX_VALUE;
      }

      return RangesKt.coerceIn(position + delta, 0L, upperBound);
   }

   // Formats a signed millisecond offset as "+m:ss", or as seconds only below one minute.
   public final String formatDuration(long offsetMillis) {
      String sign;
      if (offsetMillis >= 0L) {
         sign = "+";
      } else {
         sign = "-";
      }

      // Example: -75500 gives sign "-", 75 whole seconds, then 1 minute and 15 seconds, so
      // "-1:15". Zero takes the "+" sign.
      long totalSeconds = Math.abs(offsetMillis) / 1000L;
      long minutes = totalSeconds / 60L;
      long seconds = totalSeconds % 60L;
      String result;
      if (minutes > 0L) {
         StringCompanionObject companion = StringCompanionObject.INSTANCE;
         result = String.format(Locale.US, "%s%d:%02d", Arrays.copyOf(new Object[]{sign, minutes, seconds}, 3));
         Intrinsics.checkNotNullExpressionValue(result, "format(...)");
      } else {
         // Seconds here are not padded: 7000 gives "+7" followed by the suffix.
         result = sign + seconds + "\u79d2";
      }

      return result;
   }
}
