/*
 * Serves media reads through a RangeDataSource built from four callbacks, while a shared factory
 * keeps a prefix snapshot of the same stream. The factory's fillCache opens its own upstream,
 * reads up to 1048576 bytes with RangeUtils.readFully, and publishes the bytes and total length as
 * a PrefixSnapshot. Every CacheDataSource made by createDataSource has its own upstream but reads
 * that shared snapshot through SnapshotGetter. open must run before any read, because the range
 * opener takes its URI and base position from the DataSpec that open stores.
 */
package app.anime;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.JobKt;

public final class CacheDataSource implements DataSource {
    public final CacheDataSourceFactory factory;
    /**
     * Set by open and read back by RangeOpener. It stays null until the first open, so getUri
     * returns null before then.
     */
    public DataSpec dataSpec;
    /**
     * Created once per instance in the constructor. Reads, opens, closes, headers and transfer
     * listeners all go to this one upstream, never to the separate one the factory's fill uses.
     */
    public final DataSource upstream;
    /**
     * Owns the reading logic; read and close on this class only delegate here.
     */
    public final RangeDataSource reader;

    /**
     * Feeds RangeDataSource's reads straight from this instance's upstream. invoke unboxes the
     * Number arguments and lets an IOException through unchanged.
     */
    final class ChunkReader extends Lambda implements Function3 {
        ChunkReader() {
            super(3);
        }

        public final Integer readAt(byte[] buffer, int offset, int length) throws IOException {
            Intrinsics.checkNotNullParameter(buffer, "buffer");
            return CacheDataSource.getUpstream(CacheDataSource.this).read(buffer, offset, length);
        }

        @Override
        public Object invoke(Object buffer, Object offset, Object length) {
            try {
                return readAt((byte[]) buffer, ((Number) offset).intValue(), ((Number) length).intValue());
            } catch (IOException e) {
                throw rethrowUnchecked(e);
            }
        }
    }

    public static final class CacheDataSourceFactory implements DataSource.Factory {
        /**
         * Replaced whole by the fill and by clearPrefix, and read by every data source through
         * getPrefix. Being volatile, a new snapshot written on one thread is visible to readers on
         * another.
         */
        public volatile PrefixSnapshot prefix;
        public final DataSource.Factory upstreamFactory;
        public final Uri uri;

        /**
         * Runs the prefix fill under the caller's coroutine context, which is kept so the read
         * loop can check for cancellation.
         */
        final class CacheFill extends Lambda implements Function0 {
            private final CoroutineContext context;

            CacheFill(CoroutineContext context) {
                super(0);
                this.context = context;
            }

            @Override
            public Object invoke() {
                try {
                    fill();
                } catch (IOException e) {
                    throw rethrowUnchecked(e);
                }
                return Unit.INSTANCE;
            }

            private final void fill() throws IOException {
                // Uses a separate upstream, so the fill never moves the read position of a data
                // source that is playing.
                final DataSource source = createUpstream();
                try {
                    // Asks for 1048576 bytes from position 0. A shorter stream yields fewer bytes,
                    // and then its real length.
                    ReadResult result = RangeUtils.readFully(1048576, new Function2() {
                        public final Pair openRange(long position, long length) throws IOException {
                            // Headers are read after open returns, so they belong to this request.
                            // The pair's first value is the length that open reports.
                            return TuplesKt.to(source.open(new DataSpec.Builder().setUri(CacheDataSourceFactory.getUri(CacheDataSourceFactory.this)).setPosition(position).setLength(length).build()), source.getResponseHeaders());
                        }

                        @Override
                        public Object invoke(Object position, Object length) {
                            try {
                                return openRange(((Number) position).longValue(), ((Number) length).longValue());
                            } catch (IOException e) {
                                throw rethrowUnchecked(e);
                            }
                        }
                    }, new Function3() {
                        public final Integer readChunk(byte[] buffer, int offset, int length) throws IOException {
                            Intrinsics.checkNotNullParameter(buffer, "buffer");
                            return source.read(buffer, offset, length);
                        }

                        @Override
                        public Object invoke(Object buffer, Object offset, Object length) {
                            try {
                                return readChunk((byte[]) buffer, ((Number) offset).intValue(), ((Number) length).intValue());
                            } catch (IOException e) {
                                throw rethrowUnchecked(e);
                            }
                        }
                    }, new Function0() {
                        @Override
                        public Object invoke() {
                            checkActive();
                            return Unit.INSTANCE;
                        }

                        private final void checkActive() {
                            // JobKt.ensureActive throws CancellationException once the job is
                            // cancelled. The loop then stops between chunks and setPrefix is never
                            // reached.
                            JobKt.ensureActive(context);
                        }
                    });
                    // Only a completed read replaces the prefix. Any failure or cancellation
                    // leaves the previous snapshot in place.
                    setPrefix(CacheDataSourceFactory.this, new PrefixSnapshot(result.getBytes(), result.getTotalLength()));
                } finally {
                    // Closes the fill's upstream on success, failure and cancellation alike.
                    source.close();
                }
            }
        }

        public CacheDataSourceFactory(Uri uri, DataSource.Factory upstreamFactory) {
            Intrinsics.checkNotNullParameter(uri, "uri");
            Intrinsics.checkNotNullParameter(upstreamFactory, "upstream");
            this.uri = uri;
            this.upstreamFactory = upstreamFactory;
            // Starts from the shared EMPTY snapshot, whose total length of -1 means unknown.
            this.prefix = PrefixSnapshot.Companion.empty();
        }

        public static final Uri getUri(CacheDataSourceFactory factory) {
            return factory.uri;
        }

        public static final void setPrefix(CacheDataSourceFactory factory, PrefixSnapshot prefix) {
            factory.prefix = prefix;
        }

        @Override
        public DataSource createDataSource() {
            return new CacheDataSource(this, null);
        }

        public final PrefixSnapshot getPrefix() {
            return this.prefix;
        }

        public final DataSource createUpstream() {
            DataSource createDataSource = this.upstreamFactory.createDataSource();
            Intrinsics.checkNotNullExpressionValue(createDataSource, "createDataSource(...)");
            return createDataSource;
        }

        public final void clearPrefix() {
            // Reverts to the shared EMPTY instance rather than allocating a new one.
            this.prefix = PrefixSnapshot.Companion.empty();
        }

        // Reads the first megabyte of the stream into the prefix snapshot while the coroutine stays active.
        public final Object fillCache(Continuation<? super Unit> continuation) {
            // The same context drives both the isActive check passed to
            // CancellationScope.runWithActive and the ensureActive calls inside CacheFill.
            CoroutineContext context = continuation.getContext();
            CancellationScope.INSTANCE.runWithActive(new Function0<Boolean>() {
                @Override
                public final Boolean invoke() {
                    return JobKt.isActive(context);
                }
            }, new CacheFill(context));
            // Returns Unit directly once runWithActive returns; this method itself never suspends.
            return Unit.INSTANCE;
        }
    }

    /**
     * Immutable pair of prefix bytes and the stream's total length, where -1 means the total could
     * not be determined.
     */
    public static final class PrefixSnapshot {

        public final byte[] bytes;
        public final long totalLength;
        public static final PrefixSnapshot EMPTY = new PrefixSnapshot(new byte[0], -1L);
        public static final int LIMIT = 8;
        public static final Companion Companion = new Companion(null);

        public PrefixSnapshot(byte[] bytes, long totalLength) {
            Intrinsics.checkNotNullParameter(bytes, "bytes");
            this.bytes = bytes;
            this.totalLength = totalLength;
        }

        public final byte[] getBytes() {
            return this.bytes;
        }

        public final long getTotalLength() {
            return this.totalLength;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PrefixSnapshot)) {
                return false;
            }
            PrefixSnapshot other2 = (PrefixSnapshot) other;
            if (!Intrinsics.areEqual(this.bytes, other2.bytes)) {
                return false;
            }
            return this.totalLength == other2.totalLength;
        }

        public int hashCode() {
            return (Arrays.hashCode(this.bytes) * 31) + Long.hashCode(this.totalLength);
        }

        public String toString() {
            return "PrefixSnapshot(bytes=" + Arrays.toString(this.bytes) + ", totalLength=" + this.totalLength + ")";
        }

        public static final class Companion {
            public Companion() {
            }

            public final PrefixSnapshot empty() {
                return EMPTY;
            }

            public Companion(DefaultConstructorMarker defaultMarker) {
                this();
            }
        }
    }

    /**
     * Reads the factory's current prefix each time it is invoked, so a snapshot published after
     * this data source was built is still picked up.
     */
    final class SnapshotGetter extends Lambda implements Function0 {
        SnapshotGetter() {
            super(0);
        }

        @Override
        public final PrefixSnapshot invoke() {
            return getFactory(CacheDataSource.this).getPrefix();
        }
    }

    final class RangeOpener extends Lambda implements Function2 {
        RangeOpener() {
            super(2);
        }

        /**
         * Opens the upstream at an absolute position measured against the spec stored by open, and
         * returns the length the upstream reports.
         */
        public final Long openAt(long position, long length) throws IOException {
            DataSpec dataSpec;
            DataSpec dataSpec2 = CacheDataSource.getDataSpec(CacheDataSource.this);
            DataSpec dataSpec3 = null;
            // Throws if open has not stored a spec yet.
            if (dataSpec2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("spec");
                dataSpec2 = null;
            }
            // At the spec's own position, the stored spec is reused unchanged and keeps its length
            // and other settings.
            if (position == dataSpec2.position) {
                DataSource source = CacheDataSource.getUpstream(CacheDataSource.this);
                DataSpec dataSpec4 = CacheDataSource.getDataSpec(CacheDataSource.this);
                if (dataSpec4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("spec");
                } else {
                    dataSpec3 = dataSpec4;
                }
                dataSpec = dataSpec3;
                return source.open(dataSpec);
            }
            DataSource source2 = CacheDataSource.getUpstream(CacheDataSource.this);
            DataSpec dataSpec5 = CacheDataSource.getDataSpec(CacheDataSource.this);
            if (dataSpec5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("spec");
                dataSpec5 = null;
            }
            DataSpec dataSpec6 = CacheDataSource.getDataSpec(CacheDataSource.this);
            if (dataSpec6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("spec");
            } else {
                dataSpec3 = dataSpec6;
            }
            // Anywhere else, the spec is shifted by the distance from its start. With a spec at
            // 1000 and a request at 1500, subrange(500) opens at 1500.
            dataSpec = dataSpec5.subrange(position - dataSpec3.position);
            return source2.open(dataSpec);
        }

        @Override
        public Object invoke(Object position, Object length) {
            try {
                return openAt(((Number) position).longValue(), ((Number) length).longValue());
            } catch (IOException e) {
                throw rethrowUnchecked(e);
            }
        }
    }

    /**
     * Lets RangeDataSource close this instance's upstream when it closes.
     */
    final class UpstreamCloser extends Lambda implements Function0 {
        UpstreamCloser() {
            super(0);
        }

        @Override
        public Object invoke() {
            try {
                closeUpstream();
            } catch (IOException e) {
                throw rethrowUnchecked(e);
            }
            return Unit.INSTANCE;
        }

        private final void closeUpstream() throws IOException {
            CacheDataSource.getUpstream(CacheDataSource.this).close();
        }
    }

    public CacheDataSource(CacheDataSourceFactory cacheDataSourceFactory, DefaultConstructorMarker defaultMarker) {
        this(cacheDataSourceFactory);
    }

    public CacheDataSource(CacheDataSourceFactory factory) {
        this.factory = factory;
        // The upstream comes from the factory's upstream factory, not from the factory itself, so
        // it does not go through the prefix snapshot.
        this.upstream = factory.createUpstream();
        // All four callbacks share this instance's upstream and stored spec; the reader reaches
        // the upstream only through them.
        this.reader = new RangeDataSource(new SnapshotGetter(), new RangeOpener(), new ChunkReader(), new UpstreamCloser());
    }

    public static final CacheDataSourceFactory getFactory(CacheDataSource source) {
        return source.factory;
    }

    public static final DataSpec getDataSpec(CacheDataSource source) {
        return source.dataSpec;
    }

    public static final DataSource getUpstream(CacheDataSource source) {
        return source.upstream;
    }

    // Lets checked exceptions from the upstream pass through Kotlin function types unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the original checked exception is thrown. Callers
        // write throw in front of the call only to end their flow there.
        throw (T) thrown;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        return this.reader.read(buffer, offset, length);
    }

    @Override
    public void close() {
        // Closing goes through the reader, which reaches the upstream via UpstreamCloser.
        this.reader.close();
    }

    @Override
    public long open(DataSpec dataSpec) {
        Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
        // Stored before reader.open, because RangeOpener reads this field while the reader opens.
        this.dataSpec = dataSpec;
        RangeDataSource rangeDataSource = this.reader;
        DataSpec dataSpec2 = null;
        if (dataSpec == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spec");
            dataSpec = null;
        }
        long position = dataSpec.position;
        DataSpec dataSpec3 = this.dataSpec;
        if (dataSpec3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("spec");
        } else {
            dataSpec2 = dataSpec3;
        }
        // The reader receives only the position and length, and this method returns whatever the
        // reader's open reports.
        return rangeDataSource.open(position, dataSpec2.length);
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        // Headers come from this instance's upstream, so they describe its latest open, not the
        // prefix fill.
        Map<String, List<String>> responseHeaders = this.upstream.getResponseHeaders();
        Intrinsics.checkNotNullExpressionValue(responseHeaders, "getResponseHeaders(...)");
        return responseHeaders;
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // Only this instance's upstream gets the listener, so bytes read by the factory's fill are
        // not reported to it.
        this.upstream.addTransferListener(listener);
    }

    @Override
    public Uri getUri() {
        Uri uri = null;
        // Null until the first open.
        if (this.dataSpec != null) {
            DataSpec dataSpec = this.dataSpec;
            if (dataSpec == null) {
                Intrinsics.throwUninitializedPropertyAccessException("spec");
                dataSpec = null;
            }
            uri = dataSpec.uri;
        }
        return uri;
    }
}
