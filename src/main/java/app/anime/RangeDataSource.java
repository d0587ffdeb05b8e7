/*
 * Serves a byte range by copying from a cached prefix snapshot and opening the upstream source
 * lazily, at the offset where the prefix runs out. open records the range and decides whether
 * upstream is needed at once, read advances readOffset, and close releases upstream only if it was
 * opened. The snapshot is fetched again on every open and read, so a prefix that grows between
 * calls is used.
 */
package app.anime;

public final class RangeDataSource {
    public final kotlin.jvm.functions.Function0 snapshotProvider;
    public final kotlin.jvm.functions.Function2 openUpstream;
    public final kotlin.jvm.functions.Function3 readUpstream;
    public final kotlin.jvm.functions.Function0 closeUpstream;
    public long rangeStart = 0L;
    /**
     * -1 means the range has no known end; otherwise the value is a length counted from
     * rangeStart, not an end offset.
     */
    public long rangeEnd = -1L;
    public long readOffset = 0L;
    /**
     * True once openUpstream has been called for the current range; both open and close reset it.
     */
    public boolean upstreamOpen = false;

    public RangeDataSource(kotlin.jvm.functions.Function0 snapshotProvider, kotlin.jvm.functions.Function2 openUpstream, kotlin.jvm.functions.Function3 readUpstream, kotlin.jvm.functions.Function0 closeUpstream) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) snapshotProvider, "snapshotProvider");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) openUpstream, "openUpstream");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) readUpstream, "readUpstream");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) closeUpstream, "closeUpstream");
        this.snapshotProvider = snapshotProvider;
        this.openUpstream = openUpstream;
        this.readUpstream = readUpstream;
        this.closeUpstream = closeUpstream;
    }

    public final void close() {
        if (this.upstreamOpen) {
            this.closeUpstream.invoke();
        }
        this.upstreamOpen = false;
    }

    public final long open(long start, long end) {
        this.rangeStart = start;
        this.rangeEnd = end;
        this.readOffset = start;
        this.upstreamOpen = false;
        CacheDataSource.PrefixSnapshot snapshot = (CacheDataSource.PrefixSnapshot) this.snapshotProvider.invoke();
        // A start equal to a known total length is an empty range, so 0 is
        // returned without opening upstream.
        if (snapshot.getTotalLength() >= 0L && start == snapshot.getTotalLength()) {
            return 0L;
        }
        // A start at or beyond the cached bytes skips the prefix and returns the length reported
        // by upstream.
        if (start >= snapshot.getBytes().length) {
            this.upstreamOpen = true;
            return ((Number) this.openUpstream.invoke(start, end)).longValue();
        }
        return RangeUtils.resolveLength(start, end, snapshot.getTotalLength());
    }

    // Serves bytes from the cached prefix first, then switches to the upstream source.
    public final int read(byte[] buffer, int offset, int length) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) buffer, "buffer");
        if (length == 0) {
            return 0;
        }
        // For example, rangeStart 100, rangeEnd 50 and readOffset 130 leave 50 - 30 = 20 bytes; an
        // unbounded range never reaches 0 here.
        long remaining = this.rangeEnd >= 0L ? this.rangeEnd - (this.readOffset - this.rangeStart) : Long.MAX_VALUE;
        if (remaining == 0L) {
            return -1;
        }
        if (!this.upstreamOpen) {
            CacheDataSource.PrefixSnapshot snapshot = (CacheDataSource.PrefixSnapshot) this.snapshotProvider.invoke();
            if (this.readOffset < snapshot.getBytes().length) {
                // The copy is bounded by the request, the prefix bytes left and the range; for
                // example, a prefix of 1000, an offset of 900 and a length of 4096 on an unbounded
                // range copy 100.
                int available = (int) Math.min(length, Math.min(snapshot.getBytes().length - this.readOffset, remaining));
                kotlin.collections.ArraysKt.copyInto(snapshot.getBytes(), buffer, offset, (int) this.readOffset, (int) this.readOffset + available);
                this.readOffset += available;
                return available;
            }
            // At or past a known total length the read ends without contacting upstream.
            if (snapshot.getTotalLength() >= 0L && this.readOffset >= snapshot.getTotalLength()) {
                return -1;
            }
            this.upstreamOpen = true;
            // Upstream opens at the current offset and gets only the unread part of the range, or
            // -1 when the range is unbounded.
            this.openUpstream.invoke(this.readOffset, this.rangeEnd < 0L ? -1L : remaining);
        }
        int read = ((Number) this.readUpstream.invoke(buffer, offset, (int) Math.min(length, remaining))).intValue();
        if (read > 0) {
            this.readOffset += read;
        }
        return read;
    }
}
