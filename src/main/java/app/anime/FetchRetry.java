/*
 * Calls fetch at most twice: first with false, then once with true. The retry happens only when
 * the first attempt throws a ServiceException with status 403 or 418 and active still returns
 * true. Other exceptions, and failures of the second attempt, propagate.
 */
package app.anime;

import java.util.concurrent.CancellationException;

public abstract class FetchRetry {
   // Repeats the fetch once with the flag set when the first attempt fails with a retryable status.
   public static final byte[] fetchWithRetry(q3.a_2 active, q3.l_2 fetch) {
      r3.o_2.e(active, "active");
      r3.o_2.e(fetch, "fetch");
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
