/*
 * Process-wide counter, guarded by one lock, that advances on explicit increments and whenever the
 * recorded state of the current owner changes. increment also forgets the last state, so the next
 * record for the same owner always counts.
 */
package app.anime;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.Intrinsics;

/**
 * 记录当前 owner 及其状态，状态变化时递增序号。
 */
public final class OwnerSequence {
    public static final OwnerSequence INSTANCE = new OwnerSequence();
    public static final int LIMIT;
    public static final AtomicLong counter = new AtomicLong();
    public static final Object lock = new Object();
    public static String currentOwner = "";
    public static Boolean lastValue;

    static {
        LIMIT = 8;
    }

    public final long getCount() {
        // Read without the lock; the AtomicLong still returns the latest committed count.
        return counter.get();
    }

    public final long increment() {
        long count;
        synchronized (lock) {
            // Clearing lastValue makes the next recordOwnerState for the same owner differ from
            // null and count. For example, record(a, false) right after increment returns true.
            lastValue = null;
            count = counter.incrementAndGet();
        }
        return count;
    }

    public final boolean recordOwnerState(String owner, boolean value) {
        boolean changed;
        Intrinsics.checkNotNullParameter(owner, "owner");
        synchronized (lock) {
            if (!Intrinsics.areEqual(owner, currentOwner)) {
                currentOwner = owner;
                lastValue = Boolean.valueOf(value);
                // 换了 owner 时由传入的状态决定是否计数
                changed = value;
            } else if (Intrinsics.areEqual(lastValue, Boolean.valueOf(value))) {
                changed = false;
            } else {
                lastValue = Boolean.valueOf(value);
                changed = true;
            }
            if (changed) {
                counter.incrementAndGet();
            }
        }
        return changed;
    }
}
