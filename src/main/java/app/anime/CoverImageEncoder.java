/*
 * Reads cover artwork from a stream into memory under size limits, optionally checks a digest, and
 * returns either the raw bytes or a re-encoded thumbnail. readCoverBytes calls the thumbnail
 * callable only when buffer.size() is above 0x400000. By default that callable is
 * CoverThumbnailFunction, which leads to compressCover. compressCover reads the image bounds,
 * picks a power-of-two factor with computeSampleSize, then decodes and compresses the image.
 */
package app.anime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CancellationException;

public abstract class CoverImageEncoder {
    public static final byte[] readCoverBytes(InputStream inputStream, kotlin.jvm.functions.Function0 active, String expectedDigest, kotlin.jvm.functions.Function1 thumbnail) throws IOException, NoSuchAlgorithmException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(inputStream, "input");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(active, "active");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(thumbnail, "thumbnail");
        okio.Buffer buffer = new okio.Buffer();
        byte[] chunk = new byte[8192];
        try {
            // active is polled before every read, so a cancel takes effect at the next chunk; a
            // false result leaves the loop and throws CancellationException.
            while (((Boolean)active.invoke()).booleanValue()) {
                int read = inputStream.read(chunk);
                if (read >= 0) {
                    // buffer.size() plus the new chunk is checked against 0x1000000 (16 MiB) before
                    // appending, so an oversized source fails before the extra bytes are stored.
                    if (buffer.size() + (long)read > 0x1000000L) {
                        throw new IllegalArgumentException("Cover source exceeds maximum size");
                    }
                    buffer.write(chunk, 0, read);
                    continue;
                }
                // End of stream was reached; active is checked once more so that a cancel during
                // the last read is not returned as success.
                if (!((Boolean)active.invoke()).booleanValue()) {
                    throw new CancellationException();
                }
                if (expectedDigest != null && !kotlin.jvm.internal.Intrinsics.areEqual(buffer.sha256().hex(), expectedDigest)) {
                    throw new IllegalArgumentException("Invalid project artwork");
                }
                // Small sources are kept as they are; larger ones go through the thumbnail encoder.
                if (buffer.size() <= 0x400000L) {
                    return buffer.readByteArray();
                }
                byte[] encoded = (byte[])thumbnail.invoke(buffer);
                int length = encoded.length;
                // The thumbnail must yield between 1 and 0x400000 bytes; an empty result or one
                // above 4 MiB fails here.
                if (1 > length || length >= 0x400001) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                return encoded;
            }
            throw new CancellationException();
        }
        finally {
            buffer.clear();
        }
    }

    /**
     * Bit 4 drops the expected digest and bit 8 picks CoverThumbnailFunction; mask 12 applies both
     * defaults.
     */
    public static byte[] readCoverBytes$default(InputStream inputStream, kotlin.jvm.functions.Function0 active, String expectedDigest, kotlin.jvm.functions.Function1 thumbnail, int mask, Object marker) throws IOException, NoSuchAlgorithmException {
        if ((mask & 4) != 0) {
            expectedDigest = null;
        }
        if ((mask & 8) != 0) {
            thumbnail = CoverThumbnailFunction.INSTANCE;
        }
        return CoverImageEncoder.readCoverBytes(inputStream, active, expectedDigest, thumbnail);
    }

    public static final byte[] encodeCoverThumbnail(okio.Buffer buffer) {
        return CoverImageEncoder.compressCover(buffer);
    }

    public static final Integer computeSampleSize(int width, int height) {
        int sampleSize;
        block0 : {
            // Returns null for non-positive sides or more than 64,000,000 pixels; the product is
            // taken in long so large sides cannot overflow int.
            if (width <= 0 || height <= 0 || (long)width * (long)height > 64000000L) break block0;
            sampleSize = 1;
            // Doubles until the longer side is below 512 times the factor: 3000x2000 steps 1, 2,
            // 4, 8 and stops at 8 because 4096 exceeds 3000.
            while ((long)Math.max(width, height) >= 512L * sampleSize) {
                sampleSize *= 2;
            }
            return sampleSize;
        }
        return null;
    }

    public static final byte[] compressCover(okio.Buffer buffer) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Read only the bounds from a peek so the buffer itself stays intact.
        okio.BufferedSource peek = buffer.peek();
        try {
            BitmapFactory.decodeStream(peek.inputStream(), null, options);
        }
        catch (Throwable throwable) {
            try {
                throw throwable;
            }
            finally {
                kotlin.io.CloseableKt.closeFinally(peek, throwable);
            }
        }
        kotlin.io.CloseableKt.closeFinally(peek, null);
        Integer sampleSize = CoverImageEncoder.computeSampleSize(options.outWidth, options.outHeight);
        // A failed bounds decode leaves outWidth and outHeight at -1, which computeSampleSize
        // rejects.
        if (sampleSize == null) throw new IllegalArgumentException("Invalid cover dimensions");
        int inSampleSize = sampleSize.intValue();
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeStream(buffer.inputStream(), null, decodeOptions);
        if (bitmap == null) throw new IllegalArgumentException("Invalid cover image");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bitmap, "requireNotNull(...)");
        byte[] bytes;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG keeps transparency; otherwise JPEG, where quality 88 applies, since PNG ignores
            // the quality value.
            Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            if (!bitmap.compress(format, 88, stream)) throw new IllegalStateException("Check failed.");
            bytes = stream.toByteArray();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "toByteArray(...)");
        }
        finally {
            // Recycled in finally so the bitmap's pixel memory is released even when compress
            // fails.
            bitmap.recycle();
        }
        return bytes;
    }
}
