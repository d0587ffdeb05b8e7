/*
 * Runs an operation with at most two retries and cancellable, jittered pauses, and classifies
 * exceptions worth retrying. isRetryableError fits the retryable predicate, and Sleeper is the
 * default sleep.
 */
package app.anime;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ThreadLocalRandom;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public abstract class RetryHelper {

    /**
     * active is checked before every attempt and every sleep slice, and a false value throws
     * CancellationException even before any attempt. Operation runs at most three times.
     */
    public static final Object retryWithBackoff(Function0<Boolean> active, Function1<? super Exception, Boolean> retryable, Function1<? super Long, Unit> sleep, Function0<? extends Object> operation) {
        int attempt = 0;
        while (active.invoke().booleanValue()) {
            try {
                return operation.invoke();
            } catch (Exception e) {
                // attempt counts the retries already made. Failures at attempts 0 and 1 may retry,
                // a failure at attempt 2 never does, and a non-retryable failure is rethrown at
                // once.
                if (!(attempt < 2 && (retryable.invoke(e).booleanValue()))) {
                    throw e;
                }
                // Jittered backoff, slept in slices of at most 50 ms so cancellation is noticed quickly.
                long delayMs = (attempt == 0 ? 180L : 450L) + ThreadLocalRandom.current().nextLong(80L);
                // For example, a first delay of 180 + 37 = 217 ms is slept as 50, 50, 50, 50 and
                // 17 ms. A second delay lies between 450 and 529 ms.
                while (delayMs > 0) {
                    if (active.invoke().booleanValue()) {
                        long slice = Math.min(delayMs, 50L);
                        sleep.invoke(Long.valueOf(slice));
                        delayMs -= slice;
                    } else {
                        throw new CancellationException();
                    }
                }
                attempt++;
            }
        }
        throw new CancellationException();
    }

    public static Object retryWithBackoff$default(Function0 function0, Function1 function1, Function1 function12, Function0 function02, int i, Object obj) {
        // Bit 4 of the mask marks sleep as omitted and substitutes Sleeper.INSTANCE.
        if ((i & 4) != 0) {
            function12 = Sleeper.INSTANCE;
        }
        return retryWithBackoff(function0, function1, function12, function02);
    }

    public static final boolean isRetryableError(Exception error) {
        Number code;
        Intrinsics.checkNotNullParameter(error, "error");
        // Network-level types are retryable outright. Anything else is retryable only as a
        // ServiceException with code 502, 503 or 504; other exceptions give a null code and false.
        if (!(error instanceof SocketException) && !(error instanceof SocketTimeoutException) && !(error instanceof EOFException) && !(error instanceof UnknownHostException)) {
            if (error instanceof ServiceException) {
                code = Integer.valueOf(((ServiceException) error).getCode());
            } else {
                code = null;
            }
            if (!kotlin.collections.SetsKt.setOf(new Integer[]{502, 503, 504}).contains(code)) {
                return false;
            }
        }
        return true;
    }

    public static final class Sleeper extends Lambda<Unit> implements Function1<Long, Unit> {
        public static final Sleeper INSTANCE = new Sleeper();

        public Sleeper() {
            super(1);
        }

        /**
         * An InterruptedException escapes unchecked through invoke and ends retryWithBackoff with
         * that exception.
         */
        public final void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public Unit invoke(Long l) {
            sleep(l.longValue());
            return Unit.INSTANCE;
        }

        // Rethrows a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
