package com.eldetor.app.network;

import java.util.concurrent.CancellationException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs a request again after a failure that shouldRetry accepts, waiting a little longer each
 * time, while the caller is still active; the last failure is thrown.
 */
public final class RetryRunner {
    private static final long[] DELAYS_MILLIS = {300L, 900L};

    private RetryRunner() {
    }

    public static <T> T run(Function0<Boolean> active, Function1<? super Exception, Boolean> shouldRetry, Function0<T> block) {
        for (int attempt = 0; ; attempt++) {
            if (!active.invoke()) {
                throw new CancellationException();
            }
            try {
                return block.invoke();
            } catch (CancellationException e) {
                throw e;
            } catch (Exception e) {
                if (attempt >= DELAYS_MILLIS.length || !shouldRetry.invoke(e)) {
                    throw e;
                }
            }
            try {
                Thread.sleep(DELAYS_MILLIS[attempt]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException();
            }
        }
    }
}
