/*
 * Keeps the newest signed relay schedule in memory and in a DiscoveryCacheStore, and answers
 * endpoint lookups from it. init must run first: under the lock it loads the stored state once,
 * restores the revision and digest baseline, and may re-verify stored text. offer queues a
 * serialized document, and schedule then runs drain on one background thread. drain decodes the
 * document, verifies it, persists it and publishes it. resolveEndpoints reads the published
 * document without locking, so every field it reads is volatile.
 */
package app.anime;

import android.content.Context;

import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.session.Base64Codec;

public final class ScheduleCache {

    /**
     * Shared instance; drain uses it to reschedule itself from its finally block.
     */
    public static final ScheduleCache INSTANCE = new ScheduleCache();

    /**
     * Guards init and each drain step, so publicKey, store, lastIssued and lastSignature always
     * change together.
     */
    public static final Object lock = new Object();

    /**
     * Volatile so that init can skip the lock once setup has finished.
     */
    public static volatile boolean initialized;

    public static PublicKey publicKey;

    public static DiscoveryCacheStore store;

    /**
     * Revision of the newest accepted document; new documents are checked against it together with
     * lastSignature.
     */
    public static long lastIssued;

    public static String lastSignature = "";

    public static volatile long lastFetchedAt;

    public static volatile long lastFetchNanos;

    public static volatile RelaySchedule document;

    /**
     * Serialized form of the last document accepted or matched; offer drops a string equal to it
     * before queuing.
     */
    public static volatile String lastCached;

    /**
     * A single daemon thread, so drains never overlap and do not keep the process alive.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->{

            var thread = new Thread(runnable, "relay-schedule-cache");

            thread.setDaemon(true);

            return thread;

    });

    /**
     * Holds only the latest offered string: a newer offer replaces one that has not been drained
     * yet.
     */
    public static final AtomicReference pending = new AtomicReference<>();

    /**
     * True while a drain task is queued or running; schedule submits a new task only when it can
     * flip this from false to true.
     */
    public static final AtomicBoolean draining = new AtomicBoolean();

    private ScheduleCache() {

    }

    public final void init(Context context, PublicKey publicKey) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(publicKey, "publicKey");

        // Fast path with no lock once setup has finished; the check is repeated under the lock
        // because two callers can race here.
        if (initialized) {

            return;

        }

        synchronized (lock) {

            if (!initialized) {

                ScheduleCache.publicKey = publicKey;

                var appContext = context.getApplicationContext();

                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");

                // Built from the application context so the store does not hold on to the caller's
                // context.
                store = new DiscoveryCacheStore(appContext, true);

                EndpointConfig cached = null;

                boolean readFailed = false;

                try {

                    var stateOrNull = store;

                    cached = (stateOrNull != null) ? stateOrNull.readStateRequired() : null;

                } catch (Throwable unused) {

                    readFailed = true;

                }

                // If the stored state cannot be read, lastIssued becomes Long.MAX_VALUE, no
                // document is loaded, and the fetch times are not set.
                if (readFailed) {

                    lastIssued = Long.MAX_VALUE;

                    initialized = true;

                } else {

                    long epochSeconds = System.currentTimeMillis() / 1000;

                    // Stored state that is still valid, for example validUntil 1000 with now at
                    // 999, restores only the revision and digest. In that branch document and the
                    // fetch times are left as they are.
                    if (cached != null && epochSeconds < cached.getLastCheckedAtSec()) {

                        lastIssued = cached.getHighestSequence();

                        lastSignature = cached.getEnvelopeSha256();

                        initialized = true;

                    } else {

                        // Stored state that is expired or missing gives a baseline revision of 0
                        // and an empty digest when nothing is stored.
                        lastIssued = cached != null ? cached.getHighestSequence() : 0L;

                        String digest;

                        if (cached == null || (digest = cached.getEnvelopeSha256()) == null) {

                            digest = "";

                        }

                        lastSignature = digest;

                        RelaySchedule verifiedDocument = null;

                        if (cached != null) {

                            RelaySchedule candidate;

                            try {

                                candidate = RelayVerifier.INSTANCE.verify(cached.getEnvelope(), publicKey, System.currentTimeMillis() / 1000);

                            } catch (Throwable unused) {

                                candidate = null;

                            }

                            // The verified text is kept only if isNewer accepts it against the
                            // baseline that was just restored; a verify failure leaves no
                            // document.
                            if (candidate != null && RelayVerifier.INSTANCE.isNewer(candidate, lastIssued, lastSignature)) {

                                verifiedDocument = candidate;

                            }

                        }

                        document = verifiedDocument;

                        // Both fetch times are recorded even when no document was verified.
                        lastFetchedAt = epochSeconds;

                        lastFetchNanos = System.nanoTime();

                        initialized = true;

                    }

                }

            }

        }

    }

    public final void schedule() {

        if (!draining.compareAndSet(false, true)) {

            return;

        }

        executor.execute(() -> drain());

    }

    public static void drain() {

        try {

            while (true) {

                // Takes the queued string and clears the slot in one step, so each offered string
                // is handled at most once.
                var serialized = (String) pending.getAndSet(null);

                if (serialized == null) {

                    return;

                }

                try {

                    synchronized (lock) {

                        var key = publicKey;

                        if (key != null) {

                            var cacheStore = store;

                            if (cacheStore != null) {

                                long epochSeconds = System.currentTimeMillis() / 1000;

                                var decoded = new String(Base64Codec.decodeStandard(serialized), kotlin.text.Charsets.UTF_8);

                                RelaySchedule verified = RelayVerifier.INSTANCE.verify(decoded, key, epochSeconds);

                                if (RelayVerifier.INSTANCE.isNewer(verified, lastIssued, lastSignature)) {

                                    // A document with the same revision and digest as the current
                                    // one is only remembered as lastCached; nothing is written.
                                    if (verified.getRevision() == lastIssued && kotlin.jvm.internal.Intrinsics.areEqual(verified.getDigest(), lastSignature)) {

                                        lastCached = serialized;

                                    } else {

                                        var state = new EndpointConfig(decoded, verified.getRevision(), verified.getDigest(), epochSeconds, null, null, null, 0L, null, 0L, 0L, null, 0L, 8176, null);

                                        // The in-memory state moves only after writeState returns
                                        // true. On false nothing changes, and lastCached is kept,
                                        // so the same string can be offered again.
                                        boolean writeResult = cacheStore.writeState(state);

                                        if (writeResult) {

                                            lastIssued = verified.getRevision();

                                            lastSignature = verified.getDigest();

                                            lastFetchedAt = epochSeconds;

                                            lastFetchNanos = System.nanoTime();

                                            document = verified;

                                            lastCached = serialized;

                                        }

                                    }

                                }

                            }

                        }

                    }

                } catch (Throwable ignored) {

                    // A document that fails to decode or verify is dropped.

                }

            }

        } finally {

            // Clears the flag before checking pending again. An offer that stored a string after
            // the last getAndSet, while it still saw draining set, would otherwise wait until the
            // next offer.
            draining.set(false);

            if (pending.get() != null) {

                INSTANCE.schedule();

            }

        }

    }

    public final void offer(String serialized) {

        // Rejects null input, input that z3.t_2.s matches, strings longer than 180000 characters,
        // and a repeat of lastCached.
        if (serialized == null || kotlin.text.StringsKt.isBlank(serialized) || serialized.length() > 180000 || kotlin.jvm.internal.Intrinsics.areEqual(serialized, lastCached)) {

            return;

        }

        pending.set(serialized);

        schedule();

    }

    public final Map resolveEndpoints(List endpoints) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(endpoints, "endpoints");

        // Read once into a local, so a concurrent drain cannot swap the document between the
        // freshness check and resolve.
        var document2 = document;

        long epochSeconds = System.currentTimeMillis() / 1000;

        RelayVerifier relayVerifier = RelayVerifier.INSTANCE;

        // The freshness check gets both wall-clock seconds and the nanoTime elapsed since the last
        // fetch.
        if (!relayVerifier.isFresh(document2, epochSeconds, lastFetchedAt, System.nanoTime() - lastFetchNanos)) {

            // When the document is not fresh, it is not consulted at all.
            return kotlin.collections.MapsKt.emptyMap();

        }

        return relayVerifier.resolve(document2, endpoints, epochSeconds);

    }

}
