/*
 * Counts repeated two-finger presses and returns true on the press that completes a burst. Callers
 * arm it first and pass every touch through onEvent. After acting on a true result they record
 * that moment with setLastTriggerMs, since onEvent never updates lastTriggerMs itself. reset
 * returns everything to the unarmed state.
 */
package app.tv;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * 雙指連按偵測：在 windowMs 內累積 threshold 次即回傳 true。cooldownMs 是距上次觸發時間
 * （setLastTriggerMs）的最小間隔；arm 之後才開始計數，同一次按住只計一次。
 * 純狀態機，時間由 clock 注入。
 */
public final class RapidTapDetector {
    public static final Companion Companion = new Companion(null);
    public final long windowMs;
    public final int threshold;
    public final long cooldownMs;
    public final Function0 clock;
    /**
     * Down times of counted presses, oldest first. Before each add, entries older than windowMs
     * relative to the new press are dropped.
     */
    public final ArrayDeque recentTaps = new ArrayDeque();
    /**
     * Long.MIN_VALUE means no trigger has been recorded. The cooldown test skips this value, so
     * downTimeMs minus it never overflows.
     */
    public long lastTriggerMs = Long.MIN_VALUE;
    public boolean armed = false;
    public boolean triggered = false;

    public RapidTapDetector(long windowMs, int threshold, long cooldownMs, Function0 clockMs) {
        Intrinsics.checkNotNullParameter(clockMs, "clockMs");
        this.windowMs = windowMs;
        this.threshold = threshold;
        this.cooldownMs = cooldownMs;
        this.clock = clockMs;
    }

    public RapidTapDetector(long windowMs, int threshold, long cooldownMs, Function0 clockMs, int mask, DefaultConstructorMarker $constructor_marker) {
        // A set mask bit picks the default: bit 1 gives a window of 45000 ms, bit 2 a threshold of
        // 3, bit 4 a cooldown of 2500 ms, bit 8 DefaultClock.
        this((mask & 1) != 0 ? 45000L : windowMs, (mask & 2) != 0 ? 3 : threshold, (mask & 4) != 0 ? 2500L : cooldownMs, (mask & 8) != 0 ? DefaultClock.INSTANCE : clockMs);
    }

    public static boolean onEvent$default(RapidTapDetector rapidTapDetector, int pointerCount, long downTimeMs, int mask, Object obj) {
        if ((mask & 2) != 0) {
            downTimeMs = ((Number) rapidTapDetector.clock.invoke()).longValue();
        }
        return rapidTapDetector.onEvent(pointerCount, downTimeMs);
    }

    public static void setLastTriggerMs$default(RapidTapDetector rapidTapDetector, long timeMs, int mask, Object obj) {
        if ((mask & 1) != 0) {
            timeMs = ((Number) rapidTapDetector.clock.invoke()).longValue();
        }
        rapidTapDetector.setLastTriggerMs(timeMs);
    }

    public final void arm() {
        this.armed = true;
        this.triggered = false;
    }

    public final boolean onEvent(int pointerCount, long downTimeMs) {
        // Any event without exactly two pointers clears triggered, which lets the next two-finger
        // press count.
        if (pointerCount != 2) {
            this.triggered = false;
            return false;
        }
        if (!this.armed || this.triggered) {
            return false;
        }
        // Set before the cooldown test, so a press rejected by cooldown is still used up and is
        // not retried on later events of the same hold.
        this.triggered = true;
        long lastMs = this.lastTriggerMs;
        if (lastMs != Long.MIN_VALUE && downTimeMs - lastMs >= 0 && downTimeMs - lastMs < this.cooldownMs) {
            return false;
        }
        // With window 45000 and threshold 3, presses at 0, 10000 and 50000 leave only 10000 and
        // 50000 in the queue, because 50000 - 0 exceeds the window. No trigger yet.
        while (!this.recentTaps.isEmpty() && downTimeMs - ((Number) this.recentTaps.first()).longValue() > this.windowMs) {
            this.recentTaps.removeFirst();
        }
        this.recentTaps.addLast(Long.valueOf(downTimeMs));
        if (this.recentTaps.size() < this.threshold) {
            return false;
        }
        // Cleared on success, so the next burst needs threshold fresh presses.
        this.recentTaps.clear();
        return true;
    }

    public final void setLastTriggerMs(long timeMs) {
        this.lastTriggerMs = timeMs;
    }

    public final void reset() {
        this.recentTaps.clear();
        this.lastTriggerMs = Long.MIN_VALUE;
        this.armed = false;
        this.triggered = false;
    }

    public static final class DefaultClock extends Lambda implements Function0 {
        public static final DefaultClock INSTANCE = new DefaultClock();

        public DefaultClock() {
            super(0);
        }

        @Override
        public final Long invoke() {
            return Long.valueOf(System.nanoTime() / 1000000);
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
