/*
 * Holds one bearer token with an expiry time and an epoch counter, and serializes refreshes. Reads
 * and writes of the token state go through monitor. snapshot returns the token only while it is
 * comfortably before expiry. store installs a new token, and release clears one, but only when the
 * caller's snapshot still matches. runExclusive lets callers with a valid token proceed at once.
 * It funnels callers without one through lock, so a single operation at a time sees an empty token
 * and can fetch and store a new one.
 */
package app.session;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class CredentialCache {
    /**
     * Expiry arithmetic is in the clock's units; the default SecondsClock yields seconds.
     */
    public final kotlin.jvm.functions.Function0 clock;
    public long expiresAt;
    public final ReentrantLock lock;
    public final Object monitor;
    public String token;
    /**
     * Incremented on every accepted store and every successful release, so each token state gets a
     * distinct value.
     */
    public long epoch;

    public CredentialCache(kotlin.jvm.functions.Function0 clock) {
        this.clock = clock;
        this.lock = new ReentrantLock();
        this.monitor = new Object();
        this.token = "";
    }

    /**
     * When bit 0 of i is set, SecondsClock replaces the given clock.
     */
    public CredentialCache(kotlin.jvm.functions.Function0 clock, int i, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((i & 1) != 0 ? SecondsClock.INSTANCE : clock);
    }

    public static final class CredentialSnapshot {
        private final long epoch;
        private final String token;

        public CredentialSnapshot(String token, long j) {
            this.token = token;
            this.epoch = j;
        }

        public final long getEpoch() {
            return this.epoch;
        }

        public final String getToken() {
            return this.token;
        }

        public final String toString() {
            // Reports only whether a token is present, never the token text.
            return "CredentialSnapshot(epoch=" + this.epoch + ",present=" + (this.token.length() > 0) + ")";
        }

        public final boolean equals(Object o2) {
            if (this == o2) {
                return true;
            }
            if (!(o2 instanceof CredentialSnapshot)) {
                return false;
            }
            CredentialSnapshot credentialSnapshot = (CredentialSnapshot) o2;
            return kotlin.jvm.internal.Intrinsics.areEqual(this.token, credentialSnapshot.token) && this.epoch == credentialSnapshot.epoch;
        }

        public final int hashCode() {
            return (this.token.hashCode() * 31) + Long.hashCode(this.epoch);
        }
    }

    public final CredentialSnapshot snapshot() {
        CredentialSnapshot credentialSnapshot;
        synchronized (this.monitor) {
            // The token is handed out only while now < expiresAt - 60. A token stored at 1000 has
            // expiresAt 83800 and is returned through 83739; after that the snapshot carries an
            // empty token but keeps the epoch.
            credentialSnapshot = new CredentialSnapshot(((Number) this.clock.invoke()).longValue() < this.expiresAt + (-60) ? this.token : "", this.epoch);
        }
        return credentialSnapshot;
    }

    public final Object runExclusive(kotlin.jvm.functions.Function0 active, kotlin.jvm.functions.Function1 operation) {
        checkActive(active);
        CredentialSnapshot snapshot = snapshot();
        // An empty token counts as no usable snapshot and sends the caller down the locked path.
        if (snapshot.getToken().length() <= 0) {
            snapshot = null;
        }
        if (snapshot != null) {
            return operation.invoke(snapshot);
        }
        // No usable token: run the operation under the lock so only one caller fetches a new one
        try {
            // Waits in 50 ms slices and rechecks active between them, so a cancelled caller stops
            // waiting within about 50 ms.
            while (!this.lock.tryLock(50L, TimeUnit.MILLISECONDS)) {
                checkActive(active);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into a cancellation.
            Thread.currentThread().interrupt();
            throw new CancellationException();
        }
        // Tracks whether this thread still owns the lock, so the finally block never unlocks
        // twice.
        boolean locked = true;
        try {
            checkActive(active);
            // Another caller may have stored a token while this one waited. In that case the lock
            // is released early and the operation runs unlocked; otherwise it runs holding the
            // lock with the empty-token snapshot.
            CredentialSnapshot snapshot2 = snapshot();
            if (snapshot2.getToken().length() > 0) {
                this.lock.unlock();
                locked = false;
            }
            return operation.invoke(snapshot2);
        } finally {
            if (locked) {
                this.lock.unlock();
            }
        }
    }

    public final CredentialSnapshot store(String token) {
        CredentialSnapshot credentialSnapshot;
        synchronized (this.monitor) {
            // When z3.t_2.s returns true for the token, the state and epoch stay as they are, and
            // the current state is returned.
            if (!kotlin.text.StringsKt.isBlank(token)) {
                this.token = token;
                this.expiresAt = ((Number) this.clock.invoke()).longValue() + 82800;
                this.epoch++;
            }
            credentialSnapshot = new CredentialSnapshot(this.token, this.epoch);
        }
        return credentialSnapshot;
    }

    public final boolean release(CredentialSnapshot sent) {
        boolean z;
        boolean a;
        synchronized (this.monitor) {
            // A snapshot with an empty token never clears anything and yields false.
            if (sent.getToken().length() != 0) {
                a = kotlin.jvm.internal.Intrinsics.areEqual(this.token, sent.getToken());
                if (a) {
                    // Requiring the epoch to match stops a stale snapshot from clearing a newer
                    // store, even when the same token string was stored again.
                    a = this.epoch == sent.getEpoch();
                }
                if (a) {
                    this.token = "";
                    this.expiresAt = 0L;
                    this.epoch++;
                }
                z = a;
            } else {
                z = false;
            }
        }
        return z;
    }

    /**
     * Throws CancellationException when active returns false or the current thread is interrupted;
     * otherwise returns normally.
     */
    public static final void checkActive(kotlin.jvm.functions.Function0 cVar) {
        if (((Boolean) cVar.invoke()).booleanValue()) {
            if (!Thread.currentThread().isInterrupted()) {
                return;
            }
        }
        throw new CancellationException();
    }
}
