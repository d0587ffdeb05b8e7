/*
 * Issues a per-instance session id, built from a random UUID with z3.t_2.z applied to its hyphens,
 * and a counter that advances atomically. The first nextCount returns 1, and getCounter reads the
 * counter without advancing it.
 */
package app.anime;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class RequestIdGenerator {
    public final AtomicLong counter = new AtomicLong();
    public final String sessionId;

    public RequestIdGenerator() {
        String uuid = UUID.randomUUID().toString();
        this.sessionId = kotlin.text.StringsKt.replace(uuid, "-", "", false);
    }

    public final long nextCount() {
        return this.counter.incrementAndGet();
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final long getCounter() {
        return this.counter.get();
    }
}
