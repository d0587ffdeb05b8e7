/*
 * Singleton callable that adapts CoverImageEncoder.encodeCoverThumbnail to the one-argument form
 * readCoverBytes takes, serving as its default thumbnail step; invoke casts its argument to okio.Buffer
 * first.
 */
package app.anime;

public final class CoverThumbnailFunction
extends kotlin.jvm.internal.FunctionReferenceImpl
implements kotlin.jvm.functions.Function1 {
    public static final CoverThumbnailFunction INSTANCE = new CoverThumbnailFunction();

    public CoverThumbnailFunction() {
        super(1, CoverImageEncoder.class, "encodeCoverThumbnail", "encodeCoverThumbnail(Lokio/Buffer;)[B", 1);
    }

    public final byte[] encodeThumbnail(okio.Buffer buffer) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(buffer, "p0");
        return CoverImageEncoder.encodeCoverThumbnail(buffer);
    }

    @Override
    public Object invoke(Object object) {
        return this.encodeThumbnail((okio.Buffer)object);
    }
}
