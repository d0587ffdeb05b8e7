/*
 * Renders a QR code through the shared QrBitmapFactory under Robolectric and decodes the bitmap
 * back with ZXing. Matching text proves that a URL query and non-ASCII characters survive
 * encoding, and that blank content or a 63-pixel size yields null.
 */
package app.tv

import android.app.Application
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrBitmapFactoryTest {
    @Test
    fun renderedCodeScansBackToItsContent() {
        val content = "https://m.example/qr?id=q1&name=晨光"
        val bitmap = QrBitmapFactory.instance.renderQrCode(content, 320)!!
        // Copies the 320 by 320 ARGB pixels row by row, with stride 320, into the flat array
        // RGBLuminanceSource expects.
        val pixels = IntArray(320 * 320).also { bitmap.getPixels(it, 0, 320, 0, 0, 320, 320) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(320, 320, pixels))))
        assertEquals(content, decoded.text)

        assertNull(QrBitmapFactory.instance.renderQrCode(" ", 320))
        assertNull(QrBitmapFactory.instance.renderQrCode(content, 63))
    }
}
