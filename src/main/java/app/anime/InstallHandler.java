/*
 * Default onInstall callback for ResolverCore: a singleton that casts its argument to ExchangeKey,
 * rejects null through the parameter check, and records the installed policy in RelayDiagnostics.
 */
package app.anime;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class InstallHandler extends Lambda implements Function1 {
    public static final InstallHandler INSTANCE = new InstallHandler();

    public InstallHandler() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        invoke((ExchangeKey) p1);
        return Unit.INSTANCE;
    }

    public final void invoke(ExchangeKey policy) {
        Intrinsics.checkNotNullParameter(policy, "it");
        RelayDiagnostics.INSTANCE.recordInstall(policy);
    }
}
