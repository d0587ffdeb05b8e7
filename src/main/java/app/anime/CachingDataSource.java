/*
 * Media data source that copies every byte read from an upstream source into a shared cache index.
 * The factory owns the index, the write key and a one-time recovery gate; each source it creates
 * gets its own upstream but obtains the same index through loadIndex when opened. open must run
 * before read, because read writes each chunk at a running byte position that starts from the
 * requested DataSpec position.
 */
package app.anime;

import android.net.Uri;

import java.util.Map;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 包装上游数据源，把读到的字节按位置写入缓存索引。
 */
public final class CachingDataSource implements DataSource {
    public final CachingDataSourceFactory factory;
    /**
     * Set in open from the factory; reading before open reaches the uninitialized-property throw
     * below.
     */
    public CacheIndex index;
    /**
     * Absolute byte offset of the next read within the resource, starting at the DataSpec
     * position.
     */
    public long position;
    public final DataSource upstream;

    public CachingDataSource(CachingDataSourceFactory cachingDataSourceFactory) {
        this.factory = cachingDataSourceFactory;
        this.upstream = cachingDataSourceFactory.createUpstream();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        Intrinsics.checkNotNullParameter(transferListener, "listener");
        this.upstream.addTransferListener(transferListener);
    }

    @Override
    public void close() throws java.io.IOException {
        // Closes only the upstream; the shared index stays with the factory for the next source.
        this.upstream.close();
    }

    @Override
    public Map getResponseHeaders() {
        Map headers = this.upstream.getResponseHeaders();
        Intrinsics.checkNotNullExpressionValue(headers, "getResponseHeaders(...)");
        return headers;
    }

    @Override
    public Uri getUri() {
        return this.upstream.getUri();
    }

    @Override
    public long open(DataSpec dataSpec) throws java.io.IOException {
        Intrinsics.checkNotNullParameter(dataSpec, "dataSpec");
        this.index = this.factory.loadIndex();
        this.position = dataSpec.position;
        // The index is loaded before the upstream opens, so a cache load failure is thrown from
        // open before the upstream is opened.
        return this.upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws java.io.IOException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        int read = this.upstream.read(buffer, offset, length);
        // Only positive counts are cached; end of input (-1) and zero-length reads are passed
        // straight back. For example, opening at 1000 and then reading 512 bytes writes them at
        // 1000 and moves position to 1512.
        if (read != -1 && read > 0) {
            CachingDataSourceFactory cachingDataSourceFactory = this.factory;
            CacheIndex cacheIndex = this.index;
            if (cacheIndex == null) {
                Intrinsics.throwUninitializedPropertyAccessException("index");
                cacheIndex = null;
            }
            cachingDataSourceFactory.writeToIndex(cacheIndex, buffer, offset, read, this.position);
            this.position += (long) read;
        }
        return read;
    }

    /**
     * 创建 [CachingDataSource]；首次使用时加载缓存索引，加载失败且尚未写入数据时
     * 可调用恢复回调后再试一次。
     */
    public static final class CachingDataSourceFactory implements DataSource.Factory {
        public CacheIndex index;
        public final byte[] key;
        public final Function0 recoveryCallback;
        public final RetryOnceGate recoveryGate;
        public final DataSource.Factory upstreamFactory;
        public final Uri uri;

        public CachingDataSourceFactory(Uri uri, byte[] key, DataSource.Factory upstreamFactory, Function0 recoveryCallback) {
            Intrinsics.checkNotNullParameter(uri, "uri");
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(upstreamFactory, "upstreamFactory");
            this.uri = uri;
            this.key = key;
            this.upstreamFactory = upstreamFactory;
            this.recoveryCallback = recoveryCallback;
            this.recoveryGate = new RetryOnceGate();
        }

        public final DataSource createUpstream() {
            DataSource dataSource = this.upstreamFactory.createDataSource();
            Intrinsics.checkNotNullExpressionValue(dataSource, "createDataSource(...)");
            return dataSource;
        }

        /**
         * Synchronized so that concurrent sources share a single load. Once the index exists,
         * later calls return it without building anything.
         */
        public final synchronized CacheIndex loadIndex() {
            try {
                while (this.index == null) {
                    try {
                        // The supplier builds a fresh upstream each time it is invoked and adapts
                        // it to the cache writer, whose reopenAt reopens this factory's uri at the
                        // given offset.
                        CacheSupport.CacheWriterPair pair = CacheSupport.COMPANION.create(new Function0() {
                            @Override
                            public Object invoke() {
                                final DataSource source = createUpstream();
                                return new CacheSupport.CacheWriter() {
                                    @Override
                                    public void close() throws java.io.IOException {
                                        source.close();
                                    }

                                    @Override
                                    public int read(byte[] bytes, int offset, int length) throws java.io.IOException {
                                        Intrinsics.checkNotNullParameter(bytes, "bytes");
                                        return source.read(bytes, offset, length);
                                    }

                                    @Override
                                    public void reopenAt(long position) throws java.io.IOException {
                                        source.open(new DataSpec.Builder().setUri(uri).setPosition(position).build());
                                    }
                                };
                            }
                        });
                        this.index = new CacheIndex(pair.getMetadata(), pair.getWriter());
                    } catch (CacheSupport.CacheWriteException e) {
                        Function0 callback = this.recoveryCallback;
                        // Rethrows when no callback was given, the gate was already used, or the
                        // failure had written bytes. Otherwise it runs the callback and loops to
                        // build the index again, which can happen at most once per factory.
                        if (callback == null || !this.recoveryGate.shouldRetryOnce(e)) {
                            throw e;
                        }
                        callback.invoke();
                    }
                }
                return this.index;
            } catch (Throwable throwable) {
                // Rethrows any checked exception unchanged, so callers of open may see exceptions
                // that are not declared here.
                throw sneakyThrow(throwable);
            }
        }

        public final void writeToIndex(CacheIndex cacheIndex, byte[] bytes, int offset, int length, long position) {
            Intrinsics.checkNotNullParameter(cacheIndex, "index");
            Intrinsics.checkNotNullParameter(bytes, "bytes");
            // Every write carries the factory's key, so all sources from one factory write with
            // the same key.
            cacheIndex.write(bytes, offset, length, position, this.key);
        }

        @Override
        public DataSource createDataSource() {
            return new CachingDataSource(this, null);
        }

        // 不声明受检异常地原样重新抛出
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public CachingDataSource(CachingDataSourceFactory cachingDataSourceFactory, DefaultConstructorMarker defaultConstructorMarker) {
        this(cachingDataSourceFactory);
    }
}
