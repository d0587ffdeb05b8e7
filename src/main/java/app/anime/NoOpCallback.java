/*
 * Provides the default onResolved callback for CachedDns: invoke casts its two arguments to a host
 * and an answer, then ignores them.
 */
package app.anime;

public final class NoOpCallback
extends kotlin.jvm.internal.Lambda
implements kotlin.jvm.functions.Function2 {
    public static final NoOpCallback INSTANCE = new NoOpCallback();

    public NoOpCallback() {
        super(2);
    }

    // Default resolution callback; ignores every resolved host.
    public final void accept(String host, DohAddressAnswer answer) {
    }

    @Override
    public Object invoke(Object host, Object answer) {
        this.accept((String) host, (DohAddressAnswer) answer);
        return kotlin.Unit.INSTANCE;
    }
}
