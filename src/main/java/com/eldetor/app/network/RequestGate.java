package com.eldetor.app.network;

import java.util.concurrent.CancellationException;

import kotlin.jvm.functions.Function0;

/**
 * Process-wide gate that lets one session negotiation run at a time; a caller that is no longer
 * active when its turn comes does not run.
 */
public final class RequestGate {
    public static final RequestGate INSTANCE = new RequestGate();
    private final Object lock = new Object();

    private RequestGate() {
    }

    public final <T> T run(Function0<Boolean> active, Function0<T> block) {
        if (!active.invoke()) {
            throw new CancellationException();
        }
        synchronized (lock) {
            if (!active.invoke()) {
                throw new CancellationException();
            }
            return block.invoke();
        }
    }
}
