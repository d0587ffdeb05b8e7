/*
 * Single entry point that wraps a MediaCallFactory on the shared default client in a androidx.media3.datasource.okhttp.OkHttpDataSource.Factory.
 */
package app.anime;

public final class MediaRequestFactory {
    public static final MediaRequestFactory INSTANCE = new MediaRequestFactory();

    private MediaRequestFactory() {
    }

    public final androidx.media3.datasource.okhttp.OkHttpDataSource.Factory create(MediaTransport classification, boolean lowLatency) {
        // Mask 2 selects DEFAULT_CLIENT, so the null client argument is never used.
        return new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(new MediaCallFactory(classification, null, lowLatency, 2, null));
    }

    public static /* synthetic */ androidx.media3.datasource.okhttp.OkHttpDataSource.Factory createWithDefaults(
            MediaRequestFactory factory,
            MediaTransport classification,
            boolean lowLatency,
            int mask,
            Object marker) {
        // Bit 2 of mask makes lowLatency default to false.
        if ((mask & 2) != 0) {
            lowLatency = false;
        }
        return factory.create(classification, lowLatency);
    }
}
