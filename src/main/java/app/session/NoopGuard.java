/*
 * Guard stub. isBlocked always reports false, reset does nothing, and setActiveProbe only rejects
 * a null argument and keeps nothing.
 */
package app.session;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class NoopGuard {
    public static final NoopGuard INSTANCE = new NoopGuard();

    public final boolean isBlocked() {
        return false;
    }

    public final void reset() {
    }

    public final void setActiveProbe(Function0 active) {
        Intrinsics.checkNotNullParameter(active, "active");
    }
}
