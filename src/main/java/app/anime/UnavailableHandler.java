/*
 * Default onReportUnavailable callback for ResolverCore: a singleton that takes no argument and
 * only calls RelayDiagnostics.recordUnavailable when a fetch failure is reported.
 */
package app.anime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UnavailableHandler extends Lambda implements Function0 {
    public static final UnavailableHandler INSTANCE = new UnavailableHandler();

    public UnavailableHandler() {
        super(0);
    }

    @Override
    public Object invoke() {
        report();
        return Unit.INSTANCE;
    }

    public final void report() {
        RelayDiagnostics.recordUnavailable();
    }
}
