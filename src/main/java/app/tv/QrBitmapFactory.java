/*
 * Encodes a string as a square QR code with the ZXing QRCodeWriter and copies the module matrix
 * into an opaque black-and-white ARGB bitmap of the requested size. The shared instance holds no
 * state. Every exception from encoding or bitmap creation is caught and returned as null, the same
 * result as the input checks give, so callers need only a null check.
 */
package app.tv;

import android.graphics.Bitmap;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * QR code bitmap renderer.
 */
public final class QrBitmapFactory {

    public static final QrBitmapFactory instance = new QrBitmapFactory();

    /**
     * Render QR code bitmap. Returns null if content is blank, sizePx < 64 or encoding fails.
     *
     * @return Bitmap or null on failure
     */
    public final Bitmap renderQrCode(String content, int sizePx) {
        Intrinsics.checkNotNullParameter(content, "content");
        if (StringsKt.isBlank(content)) return null;
        if (sizePx < 64) return null;

        try {
            // UTF-8 lets non-ASCII content encode correctly, level M sets medium error correction,
            // and MARGIN 2 makes the quiet zone two modules wide.
            Map hints = MapsKt.mapOf(
                    TuplesKt.to(EncodeHintType.CHARACTER_SET, "UTF-8"),
                    TuplesKt.to(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M),
                    TuplesKt.to(EncodeHintType.MARGIN, 2)
            );

            // Width and height are both sizePx; the loops below read exactly that square of the
            // returned matrix.
            BitMatrix bitMatrix = new QRCodeWriter().encode(
                    content,
                    BarcodeFormat.QR_CODE,
                    sizePx,
                    sizePx,
                    hints
            );

            // Row-major buffer in which pixel (x, y) sits at y * sizePx + x, the layout setPixels
            // expects with a stride of sizePx. The minimum 64 px code needs 4096 ints.
            int[] pixels = new int[sizePx * sizePx];
            for (int y = 0; y < sizePx; y++) {
                int offset = y * sizePx;
                for (int x = 0; x < sizePx; x++) {
                    // set modules black, the rest white
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(
                    sizePx, sizePx,
                    Bitmap.Config.ARGB_8888
            );
            // The stride of sizePx matches the row layout of the buffer, and the offset of 0
            // starts at pixel (0, 0).
            bitmap.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx);
            return bitmap;
        } catch (Throwable th) {
            return null;
        }
    }
}
