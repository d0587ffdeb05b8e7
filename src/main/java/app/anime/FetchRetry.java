/*
 * Calls fetch at most twice: first with false, then once with true. The retry happens only when
 * the first attempt throws a ServiceException with status 403 or 418 and active still returns
 * true. Other exceptions, and failures of the second attempt, propagate.
 */
package app.anime;

import java.util.concurrent.CancellationException;

public abstract class FetchRetry {
   // Repeats the fetch once with the flag set when the first attempt fails with a retryable status.
   public static final byte[] fetchWithRetry(kotlin.jvm.functions.Function0 active, kotlin.jvm.functions.Function1 fetch) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(active, "active");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fetch, "fetch");
      byte[] result;
      try {
         result = (byte[])fetch.invoke(false);
      } catch (ServiceException e) {
         if (!isRetryableStatus(e.getCode())) {
            throw e;
         }

         // When active returns false, the retry is abandoned with a CancellationException instead
         // of rethrowing the original error.
         if (!((Boolean)active.invoke()).booleanValue()) {
            throw new CancellationException();
         }

         result = (byte[])fetch.invoke(true);
      }

      return result;
   }

   public static final boolean isRetryableStatus(int status) {
      return status == 403 || status == 418;
   }
}
