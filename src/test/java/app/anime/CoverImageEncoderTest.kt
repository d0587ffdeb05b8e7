/*
 * Tests CoverImageEncoder.readCoverBytes, which reads a cover stream, checks an optional SHA-256
 * digest, passes small images through unchanged, sends larger ones through a thumbnailer and polls
 * an activity check while reading. computeSampleSize gives the power-of-two decode step used to
 * shrink a large image.
 */
package app.anime

import okio.Buffer
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.util.concurrent.CancellationException

class CoverImageEncoderTest {
    /**
     * The thumbnailer defaults to a single byte 7, so a result of byteArrayOf(7) shows that
     * thumbnailing took place.
     */
    private fun read(bytes: ByteArray, digest: String? = null, active: () -> Boolean = { true }, thumb: (Buffer) -> ByteArray = { byteArrayOf(7) }) =
        CoverImageEncoder.readCoverBytes(ByteArrayInputStream(bytes), active, digest) { b: Any? -> thumb(b as Buffer) }

    @Test
    fun smallCoversPassLargeOnesAreThumbnailedAndOversizeRefused() {
        // At exactly 0x400000 bytes the image passes through unchanged, and its matching digest is
        // accepted.
        val small = ByteArray(0x400000) { it.toByte() }
        assertArrayEquals(small, read(small, small.toByteString().sha256().hex()))
        assertThrows(IllegalArgumentException::class.java) { read(small, "0".repeat(64)) }
        // One byte over 0x400000 sends the image to the thumbnailer.
        assertArrayEquals(byteArrayOf(7), read(ByteArray(0x400001)))
        // The thumbnail must not be empty and must itself fit the 0x400000 limit.
        assertThrows(IllegalArgumentException::class.java) { read(ByteArray(0x400001)) { ByteArray(0) } }
        assertThrows(IllegalArgumentException::class.java) { read(ByteArray(0x400001)) { ByteArray(0x400001) } }
        // Above 0x1000000 bytes the input is refused before any thumbnailing.
        assertThrows(IllegalArgumentException::class.java) { read(ByteArray(0x1000001)) }
        var polls = 0
        // The activity check answers true twice and then false, which cancels the read.
        assertThrows(CancellationException::class.java) { read(ByteArray(10), active = { polls++ < 2 }) }
    }

    @Test
    fun sampleSizeHalvesUntilTheLongerSideIsUnder512() {
        // The sample size doubles until the longer side divided by it falls under 512: 511 needs
        // 1, 512 needs 2, and 3000 needs 8 because 3000 / 8 = 375.
        assertEquals(listOf(1, 2, 8), listOf(CoverImageEncoder.computeSampleSize(511, 100), CoverImageEncoder.computeSampleSize(100, 512),
            CoverImageEncoder.computeSampleSize(3000, 2000)))
        // A zero side gives no sample size, and so does a side of 8001.
        assertNull(CoverImageEncoder.computeSampleSize(0, 10))
        assertNull(CoverImageEncoder.computeSampleSize(8001, 8000))
    }
}
