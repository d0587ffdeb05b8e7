package app.anime;

/** The bytes RangeUtils.readFully read from the start of a stream, and the stream's total length (-1 when unknown). */
public final class ReadResult {
    public final byte[] bytes;
    public final long totalLength;

    public ReadResult(byte[] bytes, long totalLength) {
        this.bytes = bytes;
        this.totalLength = totalLength;
    }

    public final byte[] getBytes() {
        return this.bytes;
    }

    public final long getTotalLength() {
        return this.totalLength;
    }
}
