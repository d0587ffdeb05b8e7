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
    public static volatile p1.t_2 sharedCache;
    public static final VideoCache INSTANCE = new VideoCache();
    public static final int $stable = 8;

    /**
     * Factory de DataSource com cache de arquivo; a chave do cache é o SHA-256 da URI.
     */
    public final p1.c_2.c_3 createDataSourceFactory(
        Context context,
        MediaTransport classification,
        boolean manual
    ) {
        MediaRequestFactory request = MediaRequestFactory.INSTANCE;
        return new p1.c_2.c_3()
            .d(getCache(context))
            .g(request.create(classification, manual))
            .e(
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
            .f(2);
    }

    /** Variante com valores padrão: o bit 2 de mask usa MediaTransport.OWNED, o bit 4 usa manual = false. */
    public static p1.c_2.c_3 createDataSourceFactory$default(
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
        p1.t_2 stored = getCache(context);
        // Going through getCache means a first call here builds the cache before emptying it.
        Iterator iterator = e3.z_2.u0((Iterable) stored.p()).iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            stored.z(key);
        }
    }

    /**
     * Remove do cache apenas a entrada desta URI.
     */
    public final void removeCachedUri(Context context, Uri uri) {
        try {
            r3.o_2.e(context, "context");
            r3.o_2.e(uri, "uri");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = uri.toString().getBytes(z3.c_2.b);
            r3.o_2.d(bytes, "getBytes(...)");
            byte[] encoded = digest.digest(bytes);
            r3.o_2.d(encoded, "digest(...)");
            // Same derivation as sha256Hex; if the two drift apart, removal quietly misses
            // entries.
            String key = e3.o_2.S(encoded, "", null, null, 0, null, UriDigestHexFormatter.INSTANCE, 30, null);
            getCache(context).z(key);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final synchronized p1.t_2 getCache(Context context) {
        p1.t_2 existing = sharedCache;
        // The check runs under the method's lock, so two threads cannot both build a cache. Later
        // calls return the stored one and ignore their context argument.
        if (existing == null) {
            // Limite de 256 MiB
            p1.t_2 created = new p1.t_2(
                new File(context.getApplicationContext().getCacheDir(), "video-spans-v1"),
                new p1.r_2(268435456L),
                new n1.c_2(context.getApplicationContext())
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
    public static String sha256Hex(o1.l_2 dataSpec) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = dataSpec.a.toString().getBytes(z3.c_2.b);
        r3.o_2.d(bytes, "getBytes(...)");
        byte[] hash = digest.digest(bytes);
        r3.o_2.d(hash, "digest(...)");
        return e3.o_2.S(hash, "", null, null, 0, null, SpecDigestHexFormatter.INSTANCE, 30, null);
    }

    /** Relança qualquer Throwable sem precisar declará-lo. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
