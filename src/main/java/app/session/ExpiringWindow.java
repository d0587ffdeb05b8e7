/*
 * A one-shot window of 1.5 seconds, measured on an injected millisecond clock from the moment of
 * construction. The first of cancel or fireIfWithinWindow to flip fired wins. cancel then invokes
 * cancelTransport, while a successful fire only returns true. Once fired is set, isWithinWindow
 * stays false.
 */
package app.session;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ExpiringWindow {
    public final Function0 cancelTransport;
    public final Function0 clock;
    public final long startedAt;
    public final AtomicBoolean fired = new AtomicBoolean(false);

    public ExpiringWindow(Function0 millis, Function0 cancelTransport) {
        Intrinsics.checkNotNullParameter(millis, "millis");
        Intrinsics.checkNotNullParameter(cancelTransport, "cancelTransport");
        this.clock = millis;
        this.cancelTransport = cancelTransport;
        // The clock is read once here, so the window always starts at construction time.
        this.startedAt = ((Number) millis.invoke()).longValue();
    }

    // true while not yet fired and less than 1.5 s have passed since creation
    public final boolean isWithinWindow() {
        long longValue = ((Number) this.clock.invoke()).longValue();
        if (!this.fired.get()) {
            long elapsed = longValue - this.startedAt;
            // A negative elapsed time, as when the clock moves backwards, counts as outside the
            // window.
            if (elapsed >= 0 && elapsed < 1500L) {
                return true;
            }
        }
        return false;
    }

    public final boolean cancel() {
        if (!this.fired.compareAndSet(false, true)) {
            return false;
        }
        this.cancelTransport.invoke();
        return true;
    }

    public final boolean fireIfWithinWindow() {
        boolean inWindow;
        // The clock is read again after fired is claimed. If the window closed in between, the
        // method returns false with fired still set, so a later cancel also returns false and does
        // not invoke cancelTransport.
        if (isWithinWindow() && this.fired.compareAndSet(false, true)) {
            long longValue = ((Number) this.clock.invoke()).longValue();
            long elapsed = longValue - this.startedAt;
            if (elapsed >= 0 && elapsed < 1500L) {
                inWindow = true;
            } else {
                inWindow = false;
            }
            if (inWindow) {
                return true;
            }
        }
        return false;
    }
}
