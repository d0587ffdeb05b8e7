/*
 * Keeps a signed discovery configuration (a stored EndpointConfig plus an optional in-memory
 * pending TXT record) and answers endpoint and host-address queries from it. Every public method
 * takes the `lock` monitor while it reads through readStored and writes through writeStored, so
 * all storage access and callbacks run under that lock. Remote fetches always go through
 * fetchConfig. fetchConfig sets inFlight, refreshThread and lastError, and on exit it clears them
 * and wakes threads waiting in awaitConfig. refreshIfDue and awaitConfig choose between three
 * paths: serve the cached config, queue a background fetch on worker, or fetch on the caller's
 * thread.
 */
package app.anime;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ResolverCore {
    /**
     * Passed to every CacheCodec seal, decode and buildState call and to each DiscoveryVerifier,
     * so all verification in this class uses this one key.
     */
    public final byte[] key;
    /**
     * Returns the stored EndpointConfig, or null when nothing is stored; every method reads it
     * again instead of keeping its own copy.
     */
    public final Function0 readStored;
    /**
     * Takes a new EndpointConfig and returns a Boolean success flag. Most callers throw
     * IllegalStateException on false, but selectEndpoint and acceptHostAnswer return the flag to
     * their caller.
     */
    public final Function1 writeStored;
    /**
     * Called with the stored config (possibly null) and must return a Pair of TXT text and bytes,
     * which installConfig takes apart.
     */
    public final Function1 fetchRemote;
    public final Function0 clock;
    /**
     * tryExecute returning false means the task was not taken; every caller then resets inFlight
     * to 0 so later refreshes are not blocked.
     */
    public final GuardedExecutor worker;
    public final Function1 onInstall;
    public final Function1 onInstallPending;
    public final Function1 onReportPending;
    public final Function0 onReportUnavailable;

    /**
     * Guards pendingConfig, lastFetchTime, lastError and refreshThread, and serialises storage
     * access. It is also the monitor that awaitConfig waits on and that fetchConfig notifies.
     */
    public final Object lock = new Object();
    /**
     * Holds 0 or 1. It is claimed with compareAndSet(0, 1) before a fetch, and reset in
     * fetchConfig's finally block or when the worker refuses a task.
     */
    public final AtomicInteger inFlight = new AtomicInteger(0);
    /**
     * Pair of TXT text and the clock value when updateFromTxt accepted it. selectActiveConfig
     * verifies it again at that recorded time, and installConfig clears it after a successful
     * save.
     */
    public Pair pendingConfig;
    /**
     * Clock value of the last accepted pending record or throttled awaitConfig pass. 0 means
     * neither has happened yet, which disables the 5-unit throttle.
     */
    public long lastFetchTime;
    /**
     * Exception from the most recent fetchConfig run, cleared when a run starts. awaitConfig
     * rethrows it only after it has actually waited for that run.
     */
    public Exception lastError;
    /**
     * The thread currently inside fetchConfig. awaitConfig throws at once when called from this
     * thread, instead of waiting for its own fetch until the deadline.
     */
    public Thread refreshThread;

    public ResolverCore(
            byte[] key,
            Function0 read,
            Function1 write,
            Function1 fetch,
            Function0 clock,
            GuardedExecutor worker,
            Function1 install,
            Function1 installPending,
            Function1 reportPending,
            Function0 reportUnavailable) {
        this.key = key;
        this.readStored = read;
        this.writeStored = write;
        this.fetchRemote = fetch;
        this.clock = clock;
        this.worker = worker;
        this.onInstall = install;
        this.onInstallPending = installPending;
        this.onReportPending = reportPending;
        this.onReportUnavailable = reportUnavailable;
    }

    /**
     * Each set bit in flags replaces one argument with a default: 16 uses DefaultClock, 32 a new
     * single-thread worker, and 64, 128, 256 and 512 the four handler singletons. read, write,
     * fetch and key are always used as given, and marker is ignored.
     */
    public ResolverCore(
            byte[] key,
            Function0 read,
            Function1 write,
            Function1 fetch,
            Function0 clock,
            GuardedExecutor worker,
            Function1 install,
            Function1 installPending,
            Function1 reportPending,
            Function0 reportUnavailable,
            int flags,
            DefaultConstructorMarker marker) {
        this(
                key,
                read,
                write,
                fetch,
                (flags & 16) != 0 ? DefaultClock.INSTANCE : clock,
                (flags & 32) != 0 ? defaultWorker() : worker,
                (flags & 64) != 0 ? InstallHandler.INSTANCE : install,
                (flags & 128) != 0 ? InstallPendingHandler.INSTANCE : installPending,
                (flags & 256) != 0 ? ReportPendingHandler.INSTANCE : reportPending,
                (flags & 512) != 0 ? UnavailableHandler.INSTANCE : reportUnavailable);
    }

    /**
     * A single thread runs queued fetches one after another. newRefreshThread marks that thread as
     * a daemon, so it does not keep the JVM running.
     */
    private static GuardedExecutor defaultWorker() {
        ExecutorService pool = Executors.newSingleThreadExecutor(r -> newRefreshThread(r));
        return new GuardedExecutor(pool);
    }

    public static final Thread newRefreshThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "binary-discovery-refresh");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Lets RefreshTask and FetchTask call fetchConfig on the enclosing instance.
     */
    public static final AcceptedDiscoveryConfig access$fetchConfig(ResolverCore core, EndpointConfig current, boolean retrying) {
        return core.fetchConfig(current, retrying);
    }

    /**
     * Bit 2 of mask forces retrying to false, so a call through this helper makes fetchConfig
     * claim inFlight itself.
     */
    public static AcceptedDiscoveryConfig fetchConfig$default(ResolverCore core, EndpointConfig current, boolean retrying,
            int mask, Object marker) {
        return core.fetchConfig(current, (mask & 2) != 0 ? false : retrying);
    }

    /**
     * Bit 1 of mask substitutes 60, which is inside the 30 to 300 range that refreshIfDue
     * requires.
     */
    public static boolean refreshIfDue$default(ResolverCore core, long interval, int mask, Object marker) {
        return core.refreshIfDue((mask & 1) != 0 ? 60L : interval);
    }

    /**
     * Returns the stored endpoint only while the freshly sealed document still lists it. When
     * nothing is stored, or the endpoint has left the list, it returns "" instead of null.
     */
    public String currentEndpoint() {
        synchronized (lock) {
            EndpointConfig config = (EndpointConfig) readStored.invoke();
            if (config == null) return "";
            long currentTime = ((Number) clock.invoke()).longValue();
            AcceptedDiscoveryConfig bundle = CacheCodec.INSTANCE.seal(config, key, currentTime);
            String endpoint = config.getPreferredBaseUrl();
            if (!bundle.getDocument().getEndpoints().contains(endpoint)) {
                endpoint = null;
            }
            return endpoint != null ? endpoint : "";
        }
    }

    /**
     * Returns false when nothing is stored or the endpoint is not listed in the sealed document.
     * It returns true without writing when the endpoint is already selected, and otherwise returns
     * the result of the write.
     */
    public boolean selectEndpoint(String endpoint) {
        Intrinsics.checkNotNullParameter(endpoint, "endpoint");
        synchronized (lock) {
            EndpointConfig config = (EndpointConfig) readStored.invoke();
            if (config == null) return false;
            long currentTime = ((Number) clock.invoke()).longValue();
            AcceptedDiscoveryConfig bundle = CacheCodec.INSTANCE.seal(config, key, currentTime);
            if (!bundle.getDocument().getEndpoints().contains(endpoint)) {
                return false;
            }
            String itemId = config.getPreferredBaseUrl();
            if (!Intrinsics.areEqual(itemId, endpoint)) {
                // Writes a copy of the stored config that carries the requested endpoint.
                EndpointConfig updated = EndpointConfig.copy(
                        config,
                        null, 0L, null, 0L, endpoint, null, null,
                        0L, null, 0L, 0L, null, 0L, 8175, null);
                boolean success = (boolean) (Boolean) writeStored.invoke(updated);
                return success;
            }
            return true;
        }
    }

    /**
     * Verifies an incoming TXT record and rejects any same-serial text that differs from what is
     * already held. An enforce-mode record with a newer serial becomes the pending config, both in
     * memory and in storage. Throws on verification failure, on a conflict, or when saving fails.
     */
    public void updateFromTxt(String txt) {
        Intrinsics.checkNotNullParameter(txt, "txt");
        synchronized (lock) {
            EndpointConfig current = (EndpointConfig) readStored.invoke();
            DiscoveryBinaryDocument activeDoc = selectActiveConfig(current);
            DiscoveryVerifier verifier = new DiscoveryVerifier(key);
            long currentTime = ((Number) clock.invoke()).longValue();
            long minSerial = current != null ? current.getHighestSequence() : 0L;
            long activeSerial = 0L;
            if (activeDoc != null) {
                ExchangeKey policy = activeDoc.getPolicy();
                if (policy != null) {
                    activeSerial = policy.getSerial();
                }
            }
            // Example: a stored serial of 7 and an active (pending) document with serial 9 give 9
            // as the floor passed to verifyRecord.
            long targetSerial = Math.max(minSerial, activeSerial);
            DiscoveryBinaryDocument incomingDoc = verifier.verifyRecord(txt, currentTime, targetSerial);

            // A record with the stored serial must match the stored active text after sanitizing.
            // Otherwise it throws IllegalArgumentException.
            boolean serialsMatch = current != null && incomingDoc.getPolicy().getSerial() == current.getHighestSequence();
            if (serialsMatch) {
                CacheCodec codec = CacheCodec.INSTANCE;
                String incomingSanitized = codec.sanitizeTxt(txt);
                String storedSanitized = codec.sanitizeTxt(current.getEnvelope());
                boolean txtMatches = Intrinsics.areEqual(incomingSanitized, storedSanitized);
                if (!txtMatches) {
                    throw new IllegalArgumentException("同版本引导配置冲突");
                }
            }

            // A record with the active document's serial is compared with the in-memory pending
            // text, or with the stored pending text when nothing is held in memory.
            boolean activeSerialsMatch = activeDoc != null && incomingDoc.getPolicy().getSerial() == activeDoc.getPolicy().getSerial();
            if (activeSerialsMatch) {
                Pair pending = pendingConfig;
                String activeStored = pending != null ? (String) pending.getFirst() : null;
                if (activeStored == null) {
                    Intrinsics.checkNotNull(current);
                    activeStored = current.getPendingBootstrapEnvelope();
                }
                CacheCodec codec = CacheCodec.INSTANCE;
                String incomingSanitized = codec.sanitizeTxt(txt);
                String storedSanitized = codec.sanitizeTxt(activeStored);
                boolean txtMatches = Intrinsics.areEqual(incomingSanitized, storedSanitized);
                if (!txtMatches) {
                    throw new IllegalArgumentException("同版本待确认引导配置冲突");
                }
            }

            // Only an enforced record with a newer serial becomes the pending config
            boolean enforceMode = Intrinsics.areEqual(incomingDoc.getPolicy().getMode(), "enforce");
            boolean accepted = false;
            if (enforceMode) {
                long incomingSerial = incomingDoc.getPolicy().getSerial();
                long currentSerial = current != null ? current.getHighestSequence() : 0L;
                // Example: with a stored serial of 5, an enforce record with serial 5 is not
                // accepted, while one with serial 6 is.
                accepted = incomingSerial > currentSerial;
            }
            if (accepted) {
                ExchangeKey preview = incomingDoc.getPolicy();
                // The callback runs and pendingConfig and lastFetchTime are set before the write
                // below. These in-memory values are already in place when a failed save throws.
                onInstallPending.invoke(preview);
                Pair nowPair = TuplesKt.to(txt, clock.invoke());
                pendingConfig = nowPair;
                lastFetchTime = ((Number) clock.invoke()).longValue();

                EndpointConfig stateToStore = current;
                if (current != null) {
                    long currentPendingCount = ((Number) clock.invoke()).longValue();
                    String currentPendingName = txt;
                    long currentPersistGen = ((Number) clock.invoke()).longValue();
                    stateToStore = EndpointConfig.copy(
                            current, null, 0L, null, 0L, null, null, null,
                            0L, null, 0L, currentPersistGen, currentPendingName, currentPendingCount, 1023, null);
                }
                EndpointConfig newState = stateToStore;
                // When nothing is stored yet, a new EndpointConfig with empty strings and serial 0
                // is created, so that the pending text can still be saved.
                if (newState == null) {
                    long persistGen = ((Number) clock.invoke()).longValue();
                    long pendingGen = ((Number) clock.invoke()).longValue();
                    long pendingCount = ((Number) clock.invoke()).longValue();
                    String pendingName = txt;
                    newState = new EndpointConfig("", 0L, "", persistGen, null, null, null, 0L, null, 0L, pendingGen, pendingName, pendingCount, 1008, null);
                }
                boolean saveResult = (boolean) (Boolean) writeStored.invoke(newState);
                if (!saveResult) {
                    throw new IllegalStateException("待确认安全配置保存失败");
                }
            }
        }
    }

    /**
     * Returns cached host addresses only when digest equals the digest of the freshly sealed
     * config. Otherwise it returns an empty map, as it also does when nothing is stored.
     */
    public Map resolveAddresses(String digest) {
        Intrinsics.checkNotNullParameter(digest, "digest");
        synchronized (lock) {
            EndpointConfig config = (EndpointConfig) readStored.invoke();
            if (config == null) return MapsKt.emptyMap();
            long currentTime = ((Number) clock.invoke()).longValue();
            AcceptedDiscoveryConfig bundle = CacheCodec.INSTANCE.seal(config, key, currentTime);
            boolean matchesDigest = Intrinsics.areEqual(bundle.getDigest(), digest);
            if (!matchesDigest) {
                return MapsKt.emptyMap();
            }

            Iterable endpointsList = bundle.getDocument().getEndpoints();
            // Each listed endpoint is passed through K3.u_2.k.d(...).i(). Record keys must match
            // one of these results to be returned.
            List hostList = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(endpointsList, 10));
            for (Object item : endpointsList) {
                String str = (String) item;
                String ascii = okhttp3.HttpUrl.Companion.get(str).host();
                hostList.add(ascii);
            }
            Set validHosts = CollectionsKt.toSet(hostList);

            Map recordsMap = config.getAddressCache();
            Map filteredMap = new LinkedHashMap();
            Iterator it = recordsMap.entrySet().iterator();
            while (it.hasNext()) {
                Object next = it.next();
                Map.Entry entry = (Map.Entry) next;
                String hostName = (String) entry.getKey();
                CachedApiAddress record = (CachedApiAddress) entry.getValue();
                boolean hostAllowed = validHosts.contains(hostName);
                if (hostAllowed) {
                    long validUntil = bundle.getDocument().getPolicy().getExpiresAt();
                    // Each record is checked with the requested digest, the policy's expiresAt and
                    // the current time. Records that fail the check are left out of the result but
                    // are not removed from storage.
                    boolean valid = record.isValid(digest, validUntil, currentTime);
                    if (valid) {
                        filteredMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            // Rebuilds DohAddressAnswer objects from the stored strings, in the stored order. If
            // lookup rejects any stored string, checkNotNull makes the whole call throw.
            Map resultMap = new LinkedHashMap(MapsKt.mapCapacity(filteredMap.size()));
            Iterator mapIt = filteredMap.entrySet().iterator();
            while (mapIt.hasNext()) {
                Object obj = mapIt.next();
                Map.Entry entry = (Map.Entry) obj;
                Object key = ((Map.Entry) obj).getKey();
                CachedApiAddress value = (CachedApiAddress) entry.getValue();
                Iterable valueList = value.getValues();
                List inetList = new ArrayList<InetAddress>(CollectionsKt.collectionSizeOrDefault(valueList, 10));
                for (Object ipObj : valueList) {
                    String ipString = (String) ipObj;
                    InetAddress parsed = DohResolver.Companion.parseIpLiteral(ipString);
                    Intrinsics.checkNotNull(parsed);
                    inetList.add(parsed);
                }
                long fetched = value.getFetchedAt();
                long expires = value.getValidUntil();
                DohAddressAnswer answer = new DohAddressAnswer(inetList, fetched, expires);
                resultMap.put(key, answer);
            }
            return resultMap;
        }
    }

    /**
     * Accepts a fetched Pair of TXT text and bytes. If an active document exists, the text must
     * verify with the active serial as its floor and, at equal serial, must match the pending
     * text. The merged state is then sealed, saved, pending is cleared and onInstall runs. All
     * failures propagate to fetchConfig.
     */
    public AcceptedDiscoveryConfig installConfig(Pair fetchedConfig) {
        synchronized (lock) {
            long currentTime = ((Number) clock.invoke()).longValue();
            EndpointConfig current = (EndpointConfig) readStored.invoke();
            DiscoveryBinaryDocument activeDoc = selectActiveConfig(current);
            String txt = (String) fetchedConfig.getFirst();

            boolean activeExists = activeDoc != null;
            if (activeExists) {
                DiscoveryVerifier verifier = new DiscoveryVerifier(key);
                long targetSerial = activeDoc.getPolicy().getSerial();
                DiscoveryBinaryDocument incomingDoc = verifier.verifyRecord(txt, currentTime, targetSerial);
                long incomingSerial = incomingDoc.getPolicy().getSerial();
                long activeSerial = activeDoc.getPolicy().getSerial();
                boolean mismatch = incomingSerial != activeSerial;
                if (!mismatch) {
                    Pair pending = pendingConfig;
                    String activeStored = pending != null ? (String) pending.getFirst() : null;
                    if (activeStored == null) {
                        Intrinsics.checkNotNull(current);
                        activeStored = current.getPendingBootstrapEnvelope();
                    }
                    CacheCodec codec = CacheCodec.INSTANCE;
                    String incomingSanitized = codec.sanitizeTxt(txt);
                    String storedSanitized = codec.sanitizeTxt(activeStored);
                    boolean txtMatches = Intrinsics.areEqual(incomingSanitized, storedSanitized);
                    if (!txtMatches) {
                        throw new IllegalArgumentException("同版本待确认引导配置冲突");
                    }
                }
            }

            CacheCodec codec = CacheCodec.INSTANCE;
            EndpointConfig nextConfig = codec.buildState(
                    txt, (byte[]) fetchedConfig.getSecond(),
                    key, currentTime, current);
            // The returned value is the sealed form of nextConfig, computed before the write.
            AcceptedDiscoveryConfig accepted = codec.seal(nextConfig, key, currentTime);
            boolean saveResult = (boolean) (Boolean) writeStored.invoke(nextConfig);
            if (!saveResult) {
                throw new IllegalStateException("完整配置缓存保存失败");
            }
            // Cleared only after a successful save; a failed save throws above and leaves the
            // pending record in place.
            pendingConfig = null;
            onInstall.invoke(accepted.getDocument().getPolicy());
            return accepted;
        }
    }

    /**
     * Returns the larger of the stored serial and the active document's serial, the same floor
     * updateFromTxt uses, or 0 when neither exists.
     */
    public long lastUpdateTime(EndpointConfig current) {
        long targetSerial;
        synchronized (lock) {
            long minSerial = current != null ? current.getHighestSequence() : 0L;
            long activeSerial = 0L;
            DiscoveryBinaryDocument activeDoc = selectActiveConfig(current);
            if (activeDoc != null) {
                ExchangeKey policy = activeDoc.getPolicy();
                if (policy != null) {
                    activeSerial = policy.getSerial();
                }
            }
            targetSerial = Math.max(minSerial, activeSerial);
        }
        return targetSerial;
    }

    /**
     * Returns true when a background refresh was queued or a synchronous awaitConfig(true)
     * finished. Returns false when a fetch is already running, the last fetch is too recent, or
     * the worker refused the task. Being synchronized on the instance, it runs one caller at a
     * time.
     */
    public synchronized boolean refreshIfDue(long interval) {
        // Example: 30 and 300 are accepted, while 29 and 301 throw IllegalArgumentException.
        boolean intervalValid = (30 <= interval) && (interval < 301);
        if (!intervalValid) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int active = inFlight.get();
        if (active > 0) return false;

        synchronized (lock) {
            EndpointConfig current = (EndpointConfig) readStored.invoke();
            long now = ((Number) clock.invoke()).longValue();

            // A clock reading earlier than the recorded fetch time throws instead of being treated
            // as recent.
            boolean futureClk = current != null && now < current.getLastRefreshAttemptSec();
            if (futureClk) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Example: lastFetchedAt 1000, now 1040 and interval 60 give 40 < 60, so no refresh is
            // due.
            boolean recentFetch = current != null && now >= current.getLastRefreshAttemptSec() && (now - current.getLastRefreshAttemptSec()) < interval;
            if (recentFetch) return false;

            // A still valid cached config is installed and refreshed in the background
            if (current != null && selectActiveConfig(current) == null) {
                AcceptedDiscoveryConfig cached = CacheCodec.INSTANCE.seal(current, key, current.getLastCheckedAtSec());
                if (cached.getDocument().getPolicy().getExpiresAt() > now) {
                    ExchangeKey policy = cached.getDocument().getPolicy();
                    // With no active document but an unexpired sealed cache, the cache is
                    // installed now and a copy stamped with now is saved before the background
                    // fetch is queued.
                    onInstall.invoke(policy);
                    DiagnosticsLog.INSTANCE.update(policy);

                    EndpointConfig updateState = EndpointConfig.copy(
                            current, null, 0L, null, 0L, null, null, null,
                            0L, null, 0L, now, null, 0L, 7167, null);
                    boolean saveResult = (boolean) (Boolean) writeStored.invoke(updateState);
                    if (!saveResult) {
                        throw new IllegalStateException("完整配置刷新状态保存失败");
                    }

                    // RefreshTask calls fetchConfig with retrying true and does not claim inFlight
                    // again, so the claim must happen here; fetchConfig's finally block releases
                    // it.
                    if (!inFlight.compareAndSet(0, 1)) {
                        return false;
                    }
                    try {
                        boolean executed = worker.tryExecute(new RefreshTask(updateState));
                        if (executed) {
                            return true;
                        }
                        inFlight.set(0);
                        return false;
                    } catch (Exception e) {
                        inFlight.set(0);
                        throw e;
                    }
                }
            }
        }
        // Reached when nothing is stored, an active document exists, or the cache has expired. The
        // fetch then runs on the calling thread with the throttle skipped.
        awaitConfig(true);
        return true;
    }

    /**
     * Caches a DoH answer for one host when the digest matches the sealed config and the host is
     * one of the converted endpoint names. Returns false, without writing, when any check fails.
     */
    public boolean acceptHostAnswer(String digest, String host, DohAddressAnswer answer) {
        Intrinsics.checkNotNullParameter(digest, "digest");
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(answer, "answer");
        synchronized (lock) {
            EndpointConfig current = (EndpointConfig) readStored.invoke();
            if (current == null) return false;
            long currentTime = ((Number) clock.invoke()).longValue();
            AcceptedDiscoveryConfig bundle = CacheCodec.INSTANCE.seal(current, key, currentTime);
            boolean matchesDigest = Intrinsics.areEqual(bundle.getDigest(), digest);
            if (!matchesDigest) return false;

            Iterable endpointsList = bundle.getDocument().getEndpoints();
            List hostList = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(endpointsList, 10));
            for (Object item : endpointsList) {
                String str = (String) item;
                String ascii = okhttp3.HttpUrl.Companion.get(str).host();
                hostList.add(ascii);
            }

            boolean hostAllowed = hostList.contains(host);
            if (!hostAllowed) return false;

            // Hosts given as address literals are never cached
            InetAddress lookupResult = DohResolver.Companion.parseIpLiteral(host);
            boolean hasPositive = lookupResult != null;
            if (hasPositive) return false;

            long fetched = answer.getFetchedAt();
            long maxExpires = bundle.getDocument().getPolicy().getExpiresAt();
            long answerExpires = answer.getValidUntil();
            // Example: an answer valid until 5000 under a policy expiring at 4000 is stored as
            // valid until 4000.
            long validUntil = Math.min(answerExpires, maxExpires);

            Iterable addrList = answer.getAddresses();
            List ipList = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(addrList, 10));
            for (Object item : addrList) {
                InetAddress addr = (InetAddress) item;
                String hostAddr = addr.getHostAddress();
                Intrinsics.checkNotNull(hostAddr);
                ipList.add(hostAddr);
            }

            CachedApiAddress record = new CachedApiAddress(digest, fetched, validUntil, ipList);
            boolean recordValid = record.isValid(digest, bundle.getDocument().getPolicy().getExpiresAt(), currentTime);
            if (!recordValid) return false;

            // Stored records that no longer pass isValid are dropped before the new record is
            // added. MapsKt.plus replaces any earlier entry for the same host.
            Map cleanMap = new LinkedHashMap();
            Map currentRecords = current.getAddressCache();
            Iterator it = currentRecords.entrySet().iterator();
            while (it.hasNext()) {
                Object item = it.next();
                Map.Entry entry = (Map.Entry) item;
                CachedApiAddress cleanRec = (CachedApiAddress) entry.getValue();
                boolean cleanValid = cleanRec.isValid(digest, bundle.getDocument().getPolicy().getExpiresAt(), currentTime);
                if (cleanValid) {
                    cleanMap.put(entry.getKey(), entry.getValue());
                }
            }

            Map newMap = MapsKt.plus(cleanMap, TuplesKt.to(host, record));
            boolean updateResult = (boolean) (Boolean) writeStored.invoke(
                    EndpointConfig.copy(current, null, 0L, null, 0L, null, newMap, null, 0L, null, 0L, 0L, null, 0L, 8159, null));
            return updateResult;
        }
    }

    /**
     * When an active document exists and its newest timestamp is within 60 of now, returns the
     * pending text without calling query. In every other case it calls query after leaving the
     * lock, so a slow query does not block other callers.
     */
    public String resolveEndpoint(Function0 query) {
        Intrinsics.checkNotNullParameter(query, "query");
        synchronized (lock) {
            EndpointConfig current = (EndpointConfig) readStored.invoke();
            DiscoveryBinaryDocument activeDoc = selectActiveConfig(current);
            long now = ((Number) clock.invoke()).longValue();
            if (activeDoc != null) {
                long stateTime = current != null ? current.getLastRefreshAttemptSec() : 0L;
                long updateTime = current != null ? current.getPendingBootstrapCheckedAtSec() : 0L;
                Pair pending = pendingConfig;
                long pendingTime = pending != null ? ((Number) pending.getSecond()).longValue() : 0L;

                // Example: timestamps 100, 130 and a pending time of 150 give 150. At now 200 the
                // difference is 50 < 60, so pending text is returned; at now 210 the difference is
                // 60, so query is called.
                long targetTime = Math.max(stateTime, Math.max(updateTime, pendingTime));
                boolean timeValid = now >= targetTime;
                if (!timeValid) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                long timeDiff = now - targetTime;
                boolean withinWindow = timeDiff < 60;
                if (withinWindow) {
                    long expires = activeDoc.getPolicy().getExpiresAt();
                    // Inside the 60-unit window an expired policy throws ExpiredRecordException
                    // instead of falling through to query.
                    boolean expired = expires <= now;
                    if (expired) {
                        throw new ExpiredRecordException();
                    }

                    Pair pending2 = pendingConfig;
                    if (pending2 != null) {
                        String firstTxt = (String) pending2.getFirst();
                        if (firstTxt != null) {
                            return firstTxt;
                        }
                    }
                    Intrinsics.checkNotNull(current);
                    String pendingFromState = current.getPendingBootstrapEnvelope();
                    return pendingFromState;
                }

                if (current != null) {
                    // Outside the window, a copy stamped with now is saved before query runs, and
                    // a failed save throws.
                    EndpointConfig tracked = EndpointConfig.copy(
                            current, null, 0L, null, 0L, null, null, null,
                            0L, null, 0L, now, null, 0L, 7167, null);
                    boolean trackResult = (boolean) (Boolean) writeStored.invoke(tracked);
                    if (!trackResult) {
                        throw new IllegalStateException("引导刷新状态保存失败");
                    }
                }
            }
        }
        return (String) query.invoke();
    }

    /**
     * Synchronized on the instance, so it runs one caller at a time, including the call from
     * refreshIfDue. skipThrottle true bypasses the 5-unit throttle, and with no fetch running it
     * makes the cached path fall through to a synchronous fetch.
     */
    public synchronized AcceptedDiscoveryConfig awaitConfig(boolean skipThrottle) {
        EndpointConfig current;
        synchronized (lock) {
            // Waiting is limited to 9 seconds in total, measured with nanoTime so that clock
            // changes do not affect it.
            long deadline = TimeUnit.SECONDS.toNanos(9L) + System.nanoTime();
            boolean waited = false;

            // Wait for a running refresh while a verified config is still active
            while (inFlight.get() > 0 && selectActiveConfig((EndpointConfig) readStored.invoke()) != null) {
                // The fetching thread cannot wait for itself, because notifyAll only comes from
                // its own finally block.
                if (refreshThread == Thread.currentThread()) {
                    throw new TransportConfigPendingException();
                }
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new TransportConfigPendingException();
                }
                try {
                    // timedWait releases lock while waiting, which lets fetchConfig enter it and
                    // call notifyAll when it finishes.
                    TimeUnit.NANOSECONDS.timedWait(lock, remaining);
                    waited = true;
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interrupt is turned into a
                    // CancellationException.
                    Thread.currentThread().interrupt();
                    throw new CancellationException();
                }
            }

            // Only a caller that actually waited rethrows the finished fetch's error. rethrow lets
            // a checked exception escape unchanged.
            if (waited) {
                Exception error = lastError;
                if (error != null) {
                    throw rethrow(error);
                }
            }

            current = (EndpointConfig) readStored.invoke();
            long now = ((Number) clock.invoke()).longValue();
            boolean futureTime = current != null && now < current.getLastRefreshAttemptSec();
            if (futureTime) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            DiscoveryBinaryDocument doc2 = selectActiveConfig(current);
            if (doc2 != null) {
                onInstallPending.invoke(doc2.getPolicy());
                int flightCount = inFlight.get();
                if (flightCount > 0) {
                    throw new TransportConfigPendingException();
                }
                // Example: lastFetchTime 1000, now 1003 and skipThrottle false give 3 < 5, so it
                // throws. A lastFetchTime of 0 never throttles.
                boolean frequentTime = !skipThrottle && lastFetchTime > 0 && now - lastFetchTime < 5;
                if (frequentTime) {
                    throw new TransportConfigPendingException();
                }
                lastFetchTime = now;
            }

            boolean hasStateNoDoc = current != null && doc2 == null;
            if (hasStateNoDoc) {
                long sealedTime = current.getLastCheckedAtSec();
                if (now < sealedTime) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                AcceptedDiscoveryConfig cached = CacheCodec.INSTANCE.seal(current, key, current.getLastCheckedAtSec());
                boolean expired = cached.getDocument().getPolicy().getExpiresAt() <= now;
                boolean updatedRecently = now - current.getLastRefreshAttemptSec() < 60;

                // An expired cache throws only when the last fetch was under 60 ago. An older last
                // fetch falls through to a new fetch.
                if (expired && updatedRecently) {
                    throw new ExpiredRecordException();
                }

                // Returns the cache when the caller has not skipped the throttle or a fetch is
                // already running. From refreshIfDue with nothing running, this is false and a
                // synchronous fetch follows.
                boolean forceAllowed = !skipThrottle || inFlight.get() > 0;
                if (forceAllowed && cached.getDocument().getPolicy().getExpiresAt() > now) {
                    onInstall.invoke(cached.getDocument().getPolicy());
                    DiagnosticsLog.INSTANCE.update(cached.getDocument().getPolicy());

                    int checkCount = inFlight.get();
                    if (checkCount == 0) {
                        long lastUpdate = now - current.getLastRefreshAttemptSec();
                        // Example: a last fetch 300 or more ago queues a background FetchTask,
                        // while one 299 ago returns the cache without fetching.
                        boolean shouldRefetch = lastUpdate >= 300;
                        if (shouldRefetch) {
                            EndpointConfig loadingState = EndpointConfig.copy(
                                    current, null, 0L, null, 0L, null, null, null,
                                    0L, null, 0L, now, null, 0L, 7167, null);
                            boolean saveSuccess = (boolean) (Boolean) writeStored.invoke(loadingState);
                            if (!saveSuccess) {
                                throw new IllegalStateException("完整配置刷新状态保存失败");
                            }

                            boolean exchangeSet = inFlight.compareAndSet(0, 1);
                            if (exchangeSet) {
                                try {
                                    final EndpointConfig capturedState2 = loadingState;
                                    boolean executed = worker.tryExecute(new FetchTask(capturedState2));
                                    if (!executed) {
                                        inFlight.set(0);
                                    }
                                } catch (Exception e) {
                                    inFlight.set(0);
                                    throw e;
                                }
                            }
                        }
                    }
                    return cached;
                }
            }
        }

        synchronized (lock) {
            EndpointConfig latest = (EndpointConfig) readStored.invoke();
            if (latest != null && selectActiveConfig(latest) == null) {
                long now = ((Number) clock.invoke()).longValue();
                // Before the synchronous fetch, the stored state gets a copy stamped with now.
                // This happens only when there is no active document.
                EndpointConfig initState = EndpointConfig.copy(
                        latest, null, 0L, null, 0L, null, null, null,
                        0L, null, 0L, now, null, 0L, 7167, null);
                boolean saveSuccess = (boolean) (Boolean) writeStored.invoke(initState);
                if (!saveSuccess) {
                    throw new IllegalStateException("完整配置刷新状态保存失败");
                }
            }
        }

        try {
            // current is the state read in the block above, not latest. Passing retrying false
            // makes fetchConfig throw SecurityConfigUpdatedException when another fetch holds
            // inFlight.
            return fetchConfig$default(this, current, false, 2, null);
        } catch (Exception e) {
            // Only IOExceptions are recorded and may fall back to the cache; any other exception
            // propagates unchanged.
            if (!(e instanceof IOException)) {
                throw e;
            }
            RelayDiagnostics.recordFailure((IOException) e);

            boolean isSsl = e instanceof SSLException;
            if (isSsl) {
                // An SSL failure falls back to the cache only when SslErrors classes it as
                // transient; any other SSL failure is rethrown.
                boolean transientErr = SslErrors.isTransientTlsError((SSLException) e);
                if (!transientErr) {
                    throw e;
                }
            }

            // On network failure fall back to a cached config that has not expired yet
            synchronized (lock) {
                EndpointConfig current2 = (EndpointConfig) readStored.invoke();
                boolean hasState = current2 != null;
                boolean needsCache = hasState && selectActiveConfig(current2) == null;
                if (needsCache) {
                    long now = ((Number) clock.invoke()).longValue();
                    if (now < current2.getLastCheckedAtSec()) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }

                    AcceptedDiscoveryConfig cached = CacheCodec.INSTANCE.seal(current2, key, current2.getLastCheckedAtSec());
                    boolean cachedValid = cached.getDocument().getPolicy().getExpiresAt() > now;
                    if (cachedValid) {
                        onInstall.invoke(cached.getDocument().getPolicy());
                        DiagnosticsLog.INSTANCE.update(cached.getDocument().getPolicy());
                        return cached;
                    }
                }
            }
            // Rethrows the original failure when there is no state, an active document exists, or
            // the cache has expired.
            throw e;
        }
    }

    /**
     * With retrying false it claims inFlight and throws SecurityConfigUpdatedException if a fetch
     * is already running. With retrying true it assumes the caller already holds inFlight. It
     * always rethrows failures and always releases inFlight and wakes waiters on exit.
     */
    public final AcceptedDiscoveryConfig fetchConfig(EndpointConfig current, boolean retrying) {
        // Stays 1 unless neither a pending nor an active config is known after a failure
        int result = 1;
        if (!retrying && !inFlight.compareAndSet(0, 1)) {
            throw rethrow(new SecurityConfigUpdatedException());
        }

        DiagnosticsLog.INSTANCE.start(((Number) clock.invoke()).longValue());
        synchronized (lock) {
            lastError = null;
            refreshThread = Thread.currentThread();
        }

        try {
            // fetchRemote and installConfig run outside this method's own lock blocks.
            // installConfig takes lock itself.
            Pair fetched = (Pair) fetchRemote.invoke(current);
            AcceptedDiscoveryConfig accepted = installConfig(fetched);
            DiagnosticsLog.INSTANCE.success(((Number) clock.invoke()).longValue(), accepted.getDocument().getPolicy());
            return accepted;
        } catch (Exception e) {
            synchronized (lock) {
                lastError = e;
            }
            DiagnosticsLog.INSTANCE.failure(((Number) clock.invoke()).longValue(), e);

            synchronized (lock) {
                if (pendingConfig == null) {
                    boolean hasActive;
                    try {
                        EndpointConfig stored = (EndpointConfig) readStored.invoke();
                        DiscoveryBinaryDocument active = selectActiveConfig(stored);
                        hasActive = active != null;
                    } catch (Throwable th) {
                        hasActive = false;
                    }
                    if (!hasActive) {
                        result = 0;
                    }
                }
            }

            // With a pending or active config: a TransportException goes to onReportPending, and
            // anything else except a CancellationException or IOException goes to
            // onReportUnavailable. A TransportConfigPendingException is always reported. With
            // neither config, only TransportConfigPendingException is reported.
            if (result != 0) {
                boolean isTransport = e instanceof TransportException;
                if (isTransport) {
                    onReportPending.invoke((TransportException) e);
                } else {
                    boolean isPending = e instanceof TransportConfigPendingException;
                    boolean isCancel = e instanceof CancellationException;
                    boolean shouldSkip = isCancel || (e instanceof IOException);
                    if (isPending || !shouldSkip) {
                        onReportUnavailable.invoke();
                    }
                }
            } else {
                boolean isTimeout = e instanceof TransportConfigPendingException;
                if (isTimeout) {
                    onReportUnavailable.invoke();
                }
            }
            throw e;
        } finally {
            synchronized (lock) {
                refreshThread = null;
                inFlight.set(0);
                // Clearing refreshThread and inFlight under lock before notifyAll means woken
                // waiters see the fetch as finished.
                lock.notifyAll();
            }
        }
    }

    /**
     * Returns whichever of the stored and pending documents has the higher serial, or null when
     * neither exists. It throws when stored pending text exists with an updatedAt later than now.
     * It reads pendingConfig, and every caller in this class holds lock.
     */
    public DiscoveryBinaryDocument selectActiveConfig(EndpointConfig current) {
        if (current != null && current.getPendingBootstrapEnvelope().length() > 0 && current.getPendingBootstrapCheckedAtSec() > ((Number) clock.invoke()).longValue()) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        DiscoveryBinaryDocument stableDoc = CacheCodec.INSTANCE.decode(current, key);
        Pair pending = pendingConfig;
        DiscoveryBinaryDocument pendingDoc = null;
        if (pending != null) {
            DiscoveryVerifier verifier = new DiscoveryVerifier(key);
            String pendingTxt = (String) pending.getFirst();
            long pendingTime = ((Number) pending.getSecond()).longValue();
            long targetSerial = current != null ? current.getHighestSequence() : 0L;
            // The pending text is verified again at its own recorded time, with the stored serial
            // as its floor, so a verification failure here propagates to the caller.
            pendingDoc = verifier.verifyRecord(pendingTxt, pendingTime, targetSerial);
        }

        // Pick the document with the highest serial; the first one wins on ties
        DiscoveryBinaryDocument best = null;
        // Example: stable serial 4 and pending serial 6 pick pending, while equal serials of 5
        // keep the stable document.
        Iterator it = CollectionsKt.listOfNotNull(new DiscoveryBinaryDocument[]{stableDoc, pendingDoc}).iterator();
        boolean hasNext = it.hasNext();
        if (hasNext) {
            best = (DiscoveryBinaryDocument) it.next();
            boolean hasMore = it.hasNext();
            if (hasMore) {
                long bestSerial = best.getPolicy().getSerial();
                do {
                    DiscoveryBinaryDocument candidate = (DiscoveryBinaryDocument) it.next();
                    long candidateSerial = candidate.getPolicy().getSerial();
                    boolean shouldReplace = bestSerial < candidateSerial;
                    if (shouldReplace) {
                        best = candidate;
                        bestSerial = candidateSerial;
                    }
                } while (it.hasNext());
            }
        }
        return best;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The declared RuntimeException return type lets callers write throw rethrow(e), so the
        // compiler sees the branch ends.
        throw (T) thrown;
    }

    /**
     * Queued by refreshIfDue after it has claimed inFlight, so it calls fetchConfig with retrying
     * true.
     */
    private final class RefreshTask extends Lambda implements Function0 {
        private final EndpointConfig copy;

        public RefreshTask(EndpointConfig copy) {
            super(0);
            this.copy = copy;
        }

        @Override
        public Object invoke() {
            fetch();
            return Unit.INSTANCE;
        }

        public final void fetch() {
            ResolverCore.access$fetchConfig(ResolverCore.this, copy, true);
        }
    }

    /**
     * Queued by awaitConfig after it has claimed inFlight. It behaves like RefreshTask and runs
     * fetchConfig with retrying true on the worker.
     */
    private final class FetchTask extends Lambda implements Function0 {
        private final EndpointConfig copy;

        public FetchTask(EndpointConfig copy) {
            super(0);
            this.copy = copy;
        }

        @Override
        public Object invoke() {
            fetch();
            return Unit.INSTANCE;
        }

        public final void fetch() {
            ResolverCore.access$fetchConfig(ResolverCore.this, copy, true);
        }
    }
}
