/*
 * Shared clock returning milliseconds since boot. It keeps counting through deep sleep and ignores
 * wall-clock changes.
 */
package app.anime;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ElapsedClock extends Lambda implements Function0 {
    public static final ElapsedClock INSTANCE = new ElapsedClock();

    public ElapsedClock() {
        super(0);
    }

    @Override
    public final Long invoke() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
