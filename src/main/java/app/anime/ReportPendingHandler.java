/*
 * Default onReportPending callback for ResolverCore: a singleton that casts its argument to
 * TransportException, rejects null through the parameter check, and passes the exception to
 * RelayDiagnostics.recordPending.
 */
package app.anime;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ReportPendingHandler extends Lambda implements Function1 {
    public static final ReportPendingHandler INSTANCE = new ReportPendingHandler();

    public ReportPendingHandler() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        invoke((TransportException) p1);
        return Unit.INSTANCE;
    }

    public final void invoke(TransportException e) {
        Intrinsics.checkNotNullParameter(e, "it");
        RelayDiagnostics.INSTANCE.recordPending(e);
    }
}
