/*
 * Singleton callable that adapts CoverImageEncoder.encodeCoverThumbnail to the one-argument form
 * readCoverBytes takes, serving as its default thumbnail step; invoke casts its argument to X3.d_2
 * first.
 */
package app.anime;

public final class CoverThumbnailFunction
extends r3.l_2
implements q3.l_2 {
    public static final CoverThumbnailFunction INSTANCE = new CoverThumbnailFunction();

    public CoverThumbnailFunction() {
        super(1, CoverImageEncoder.class, "encodeCoverThumbnail", "encodeCoverThumbnail(Lokio/Buffer;)[B", 1);
    }

    public final byte[] encodeThumbnail(X3.d_2 buffer) {
        r3.o_2.e(buffer, "p0");
        return CoverImageEncoder.encodeCoverThumbnail(buffer);
    }

    @Override
    public Object invoke(Object object) {
        return this.encodeThumbnail((X3.d_2)object);
    }
}
