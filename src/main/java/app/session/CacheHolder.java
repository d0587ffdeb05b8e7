/*
 * Process-wide holder of one TokenBlockCache. It is built through the default-argument
 * constructor, so entry expiry uses the monotonic clock.
 */
package app.session;

public final class CacheHolder {
    public static final CacheHolder INSTANCE;
    public static final TokenBlockCache cache;
    public static final int SIZE_LIMIT = 8;

    static {
        CacheHolder cacheHolder = new CacheHolder();
        INSTANCE = cacheHolder;
        cache = new TokenBlockCache(null, 1, null);
    }

    public final TokenBlockCache getCache() {
        return cache;
    }
}
