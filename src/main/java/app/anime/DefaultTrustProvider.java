/*
 * Default trust source for ConfigFetcher, returning RelayCache's current pin set each time it is
 * invoked.
 */
package app.anime;

public final class DefaultTrustProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final DefaultTrustProvider INSTANCE = new DefaultTrustProvider();

    public DefaultTrustProvider() {
        super(0);
    }

    @Override
    public final PinnedTrustConfig invoke() {
        return RelayCache.INSTANCE.getPinSet();
    }
}
