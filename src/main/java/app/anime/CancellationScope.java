/*
 * Lets code mark a thread with a check that says whether its work is still wanted, and lets
 * operations deep in that call watch the check. runWithActive installs the check for the span of
 * one action. watch then starts polling it on a shared daemon scheduler and runs a cancel callback
 * on the first failure. throwIfCancelled raises that failure on the caller's thread, and close
 * stops the polling.
 */
package app.anime;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class CancellationScope {

    public static final CancellationScope INSTANCE = new CancellationScope();



    /**
     * One daemon thread runs the polling for every watch; with the remove-on-cancel policy a
     * closed watch leaves the queue at once.
     */
    public static final ScheduledThreadPoolExecutor executor;



    /**
     * The active check for the current thread, if any; only runWithActive sets it.
     */
    public static final ThreadLocal activeCancel;



    static {

        var scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, runnable ->{

            var thread = new Thread(runnable, "personal-read-cancellation");

            thread.setDaemon(true);

            return thread;

        });

        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);

        executor = scheduledThreadPoolExecutor;

        activeCancel = new ThreadLocal<>();

    }



    private CancellationScope() {



    }



    /**
     * Returns whatever the action returns, and restores the outer check afterwards, even when the
     * action throws, so nested calls stack correctly.
     */
    public final Object runWithActive(kotlin.jvm.functions.Function0 active, kotlin.jvm.functions.Function0 action) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(active, "active");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(action, "action");

        var previous = (kotlin.jvm.functions.Function0) activeCancel.get();

        activeCancel.set(active);

        try {

            return action.invoke();

        } finally {

            if (previous == null) {

                activeCancel.remove();

            } else {

                activeCancel.set(previous);

            }

        }

    }



    /**
     * Returns null when the current thread has no active check, so callers must handle a missing
     * watch.
     */
    public final CancellationWatch watch(kotlin.jvm.functions.Function0 cancel) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cancel, "cancel");

        var active = (kotlin.jvm.functions.Function0) activeCancel.get();

        return active != null ? new CancellationWatch(active, cancel) : null;

    }



    public static final class CancellationWatch implements AutoCloseable {



        /**
         * Holds the first failure seen. compareAndSet means only the first is kept and cancel runs
         * at most once.
         */
        public final AtomicReference<Exception> failure;



        public final ScheduledFuture future;



        public CancellationWatch(kotlin.jvm.functions.Function0 active, kotlin.jvm.functions.Function0 cancel) {

            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(active, "active");

            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cancel, "cancel");

            this.failure = new AtomicReference<>();

            // Polls the active check and fires cancel once, on the first failure.
            var scheduledFuture = executor.scheduleWithFixedDelay(() ->{

            Exception failedException;



            try {

                // A check that returns false counts as a CancellationException, and a check that
                // throws counts as its own exception. Polling starts at once and repeats 100 ms
                // after each run ends.
                if ((Boolean) active.invoke()) {

                    failedException = null;

                } else {

                    failedException = new CancellationException();

                }

            } catch (Exception failedCheck) {

                failedException = failedCheck;

            }



            if (failedException != null && this.failure.compareAndSet(null, failedException)) {

                cancel.invoke();

            }

        }





            , 0L, 100L, TimeUnit.MILLISECONDS);

            this.future = scheduledFuture;

        }

        /**
         * Throws the recorded failure unchanged, including a checked one, and does nothing while
         * the check has not failed.
         */
        public final void throwIfCancelled() {

            try {

                var exception = this.failure.get();



                if (exception != null) {

                    throw exception;

                }

            } catch (Throwable undeclared) {

                throw rethrow(undeclared);

            }

        }

        @Override
        public void close() {

            // Stops further polling without interrupting a poll that is running; without this the
            // check keeps being polled every 100 ms.
            this.future.cancel(false);

        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {

            throw (T) thrown;

        }

    }

}
