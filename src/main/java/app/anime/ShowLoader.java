/*
 * Holds the continuation and the clock helper that ShowLoader's suspending load uses.
 * LoadContinuation keeps load's parameters, a flag and a label between suspensions and re-enters
 * load when resumed. NowMillis supplies a millisecond reading taken from System.nanoTime.
 */
package app.anime;

import java.util.LinkedHashMap;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public class ShowLoader {
    public final long windowMs;
    public final int maxEntries;
    public final Function0 clock;
    // token -> {loaded value, time}; insertion order is age order, the oldest goes first.
    private final LinkedHashMap<String, Object[]> loaded = new LinkedHashMap<>();
    // token -> time this loader first served it from cached().
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();

    public ShowLoader(long windowMs, int maxEntries, Function0 clock) {
        this.windowMs = windowMs;
        this.maxEntries = maxEntries;
        this.clock = clock;
    }

    private long now() {
        return ((Number) this.clock.invoke()).longValue();
    }

    /**
     * The stored value token while this loader has known it for at most maxAgeMs; null for no
     * token or an older one.
     */
    public final synchronized String cached(String token, long maxAgeMs) {
        if (token == null) {
            return null;
        }
        Long first = this.seen.get(token);
        if (first == null) {
            first = now();
            this.seen.put(token, first);
            while (this.seen.size() > this.maxEntries) {
                this.seen.remove(this.seen.keySet().iterator().next());
            }
        }
        return now() - first <= maxAgeMs ? token : null;
    }

    private synchronized String recent(String token) {
        Object[] entry = this.loaded.get(token);
        return entry != null && now() - (Long) entry[1] <= this.windowMs ? (String) entry[0] : null;
    }

    private synchronized void remember(String token, String value) {
        this.loaded.remove(token);
        this.loaded.put(token, new Object[]{value, now()});
        while (this.loaded.size() > this.maxEntries) {
            this.loaded.remove(this.loaded.keySet().iterator().next());
        }
    }

    /**
     * Suspending: a value loaded for the same token within windowMs is returned again unless
     * force is set; otherwise block runs and its value is kept for the token.
     */
    public final Object load(String token, boolean force, Function1 block, Continuation completion) {
        LoadContinuation continuation;
        if (completion instanceof LoadContinuation && (((LoadContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (LoadContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new LoadContinuation(this, completion);
        }
        Object result = continuation.result;
        switch (continuation.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                if (!force) {
                    String hit = recent(token);
                    if (hit != null) {
                        return hit;
                    }
                }
                continuation.param1 = token;
                continuation.label = 1;
                result = block.invoke(continuation);
                if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return result;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                token = (String) continuation.param1;
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        String value = (String) result;
        remember(token, value);
        return value;
    }

    public static final class LoadContinuation extends ContinuationImpl {
        public boolean forceFlag;
        public int label;
        public Object param1;
        public Object param2;
        public Object param3;
        public Object result;
        public final ShowLoader showLoader;

        public LoadContinuation(ShowLoader showLoader, Continuation continuation) {
            super(continuation);
            this.showLoader = showLoader;
        }

        @Override
        public final Object invokeSuspend(Object result) {
            this.result = result;
            // Sets the top bit of label before re-entering load, passing null and false for the
            // arguments, since the fields saved on this object carry the state between calls.
            this.label |= Integer.MIN_VALUE;
            return this.showLoader.load(null, false, null, this);
        }
    }

    // Current monotonic time in milliseconds.
    public static final class NowMillis extends Lambda implements Function0 {
        public static final NowMillis INSTANCE = new NowMillis();

        public NowMillis() {
            super(0);
        }

        @Override
        public final Long invoke() {
            // Integer division truncates, so 5,999,999 ns gives 5 ms. The reading has no fixed
            // origin, so only the difference between two readings means anything.
            return System.nanoTime() / 1000000;
        }
    }
}
