/*
 * Default onInstallPending callback for ResolverCore: a singleton that casts its argument to
 * ExchangeKey, rejects null through the parameter check, and records the pending policy with
 * RelayDiagnostics.recordInstallPending.
 */
package app.anime;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class InstallPendingHandler extends Lambda implements Function1 {
    public static final InstallPendingHandler INSTANCE = new InstallPendingHandler();

    public InstallPendingHandler() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        invoke((ExchangeKey) p1);
        return Unit.INSTANCE;
    }

    public final void invoke(ExchangeKey policy) {
        Intrinsics.checkNotNullParameter(policy, "it");
        RelayDiagnostics.INSTANCE.recordInstallPending(policy);
    }
}
