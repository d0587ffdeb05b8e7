/*
 * Builds media data-source factories that read and write through one process-wide cache kept under
 * the app's cache directory, and removes entries from it. getCache creates that cache lazily, and
 * every other method goes through it. Cache keys are the SHA-256 of a URI string written as 64
 * lowercase hex characters. sha256Hex computes the key for reads and writes, and removeCachedUri
 * computes it again to drop a single entry.
 */
package app.anime;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

public final class VideoCache {

    /**
     * Set by getCache the first time it finds null; getCache never overwrites a value that is
     * already set.
     */
    public static volatile androidx.media3.datasource.cache.SimpleCache sharedCache;
    public static final VideoCache INSTANCE = new VideoCache();
    public static final int $stable = 8;

    /**
     * Factory de DataSource com cache de arquivo; a chave do cache é o SHA-256 da URI.
     */
    public final androidx.media3.datasource.cache.CacheDataSource.Factory createDataSourceFactory(
        Context context,
        MediaTransport classification,
        boolean manual
    ) {
        MediaRequestFactory request = MediaRequestFactory.INSTANCE;
        return new androidx.media3.datasource.cache.CacheDataSource.Factory()
            .setCache(getCache(context))
            .setUpstreamDataSourceFactory(request.create(classification, manual))
            .setCacheKeyFactory(
                (dataSpec) -> {
                    try {
                        return sha256Hex(dataSpec);
                    } catch (NoSuchAlgorithmException error) {
                        // The lambda cannot declare the checked exception, so sneakyThrow passes
                        // it on unwrapped.
                        throw sneakyThrow(error);
                    }
                }
            )
            .setFlags(2);
    }

    /** Variante com valores padrão: o bit 2 de mask usa MediaTransport.OWNED, o bit 4 usa manual = false. */
    public static androidx.media3.datasource.cache.CacheDataSource.Factory createDataSourceFactory$default(
        VideoCache cache,
        Context context,
        MediaTransport classification,
        boolean manual,
        int mask,
        Object marker
    ) {
        return cache.createDataSourceFactory(
            context,
            (mask & 2) != 0 ? MediaTransport.OWNED : classification,
            (mask & 4) != 0 ? false : manual
        );
    }

    /**
     * Limpa todo o cache acumulado.
     */
    public final void clearCache(Context context) {
        androidx.media3.datasource.cache.SimpleCache stored = getCache(context);
        // Going through getCache means a first call here builds the cache before emptying it.
        Iterator iterator = kotlin.collections.CollectionsKt.toList((Iterable) stored.getKeys()).iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            stored.removeResource(key);
        }
    }

    /**
     * Remove do cache apenas a entrada desta URI.
     */
    public final void removeCachedUri(Context context, Uri uri) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(uri, "uri");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = uri.toString().getBytes(kotlin.text.Charsets.UTF_8);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] encoded = digest.digest(bytes);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(encoded, "digest(...)");
            // Same derivation as sha256Hex; if the two drift apart, removal quietly misses
            // entries.
            String key = kotlin.collections.ArraysKt.joinToString(encoded, "", "", "", -1, "...", UriDigestHexFormatter.INSTANCE);
            getCache(context).removeResource(key);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final synchronized androidx.media3.datasource.cache.SimpleCache getCache(Context context) {
        androidx.media3.datasource.cache.SimpleCache existing = sharedCache;
        // The check runs under the method's lock, so two threads cannot both build a cache. Later
        // calls return the stored one and ignore their context argument.
        if (existing == null) {
            // Limite de 256 MiB
            androidx.media3.datasource.cache.SimpleCache created = new androidx.media3.datasource.cache.SimpleCache(
                new File(context.getApplicationContext().getCacheDir(), "video-spans-v1"),
                new androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor(268435456L),
                new androidx.media3.database.StandaloneDatabaseProvider(context.getApplicationContext())
            );
            sharedCache = created;
            existing = created;
        }
        return existing;
    }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, for example 10 gives 0a and -1
     * gives ff, which makes a 64-character key.
     */
    public static String sha256Hex(androidx.media3.datasource.DataSpec dataSpec) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = dataSpec.uri.toString().getBytes(kotlin.text.Charsets.UTF_8);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] hash = digest.digest(bytes);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(hash, "digest(...)");
        return kotlin.collections.ArraysKt.joinToString(hash, "", "", "", -1, "...", SpecDigestHexFormatter.INSTANCE);
    }

    /** Relança qualquer Throwable sem precisar declará-lo. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
