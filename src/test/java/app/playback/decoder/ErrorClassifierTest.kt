/*
 * Tests ErrorClassifier's decisions for Media3 player failures. They cover whether a streaming
 * failure is retried, which ErrorKind a failure gets and in what order the groups are checked,
 * which failures allow skipping to software decoding, how long HTTP and other sources wait before
 * a retry, and when a 416 range failure is recognised. The helpers build an
 * InvalidResponseCodeException for a status, a TransportException built from "pin", "relay" and 1,
 * and PlaybackExceptions with a chosen code and cause.
 */
package app.playback.decoder

import android.app.Application
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.ParserException
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.source.BehindLiveWindowException
import app.anime.TransportException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ErrorClassifierTest {
    /**
     * The status exception can carry a cause, so tests can nest a transport failure under an HTTP
     * status.
     */
    private fun status(code: Int, cause: IOException? = null) =
        HttpDataSource.InvalidResponseCodeException(code, null, cause, emptyMap(), DataSpec(Uri.EMPTY), ByteArray(0))
    private val transport = TransportException("pin", "relay", 1)
    private fun failure(code: Int, cause: Throwable?) = PlaybackException(null, cause, code)

    @Test
    fun retriedAreExpiredLinksServerErrorsAndNetworkDropsButNotFormatOrSecurity() {
        // The player listener's own retry question for a streaming failure.
        fun retried(error: PlaybackException) = ErrorClassifier.shouldRetry(false, ErrorClassifier.classifyError(error, false),
            ErrorClassifier.isNetworkTimeoutOrServerError(error), ErrorClassifier.isNetworkRecoverable(error.errorCode, error, false))
        // A 404 is retried here along with a 503.
        assertTrue(retried(failure(2004, status(404))))
        assertTrue(retried(failure(2004, status(503))))
        // A connection reset inside an IOException and a BehindLiveWindowException are retried as
        // network drops.
        assertTrue(retried(failure(2001, IOException(SocketException("reset")))))
        assertTrue(retried(failure(1002, BehindLiveWindowException())))
        // A 429 is not retried on this path, and neither is a code 4003 failure with no cause.
        assertFalse(retried(failure(2004, status(429))))
        assertFalse(retried(failure(4003, null)))
        // A TransportException in the cause chain blocks a retry even under a network code.
        assertFalse(retried(failure(2001, IOException(transport))))
        // An unsupported container feature is never retried.
        assertFalse(retried(failure(3003, ParserException.createForUnsupportedContainerFeature("mkv"))))
    }

    @Test
    fun classificationOrderAndLocalFilesAsCorrupted() {
        // The third argument is always null here, and local defaults to false, meaning streaming.
        fun kind(code: Int, cause: Throwable?, local: Boolean = false) = ErrorClassifier.classifyFailure(code, cause, null, local).reason
        // Earlier groups win: a missing file before security, security before any HTTP status.
        assertEquals(ErrorKind.OFFLINE_FILE_CORRUPTED, kind(2004, FileNotFoundException().initCause(transport)))
        assertEquals(ErrorKind.SECURITY_TLS, kind(2004, status(503, IOException(transport))))
        // With no cause, code 3001 maps to SOURCE_UNAVAILABLE and 3003 maps to DECODE_FORMAT.
        assertEquals(ErrorKind.SOURCE_UNAVAILABLE, kind(3001, null))
        assertEquals(ErrorKind.DECODE_FORMAT, kind(3003, null))
        // A bare IOException under 2000 counts as a network failure.
        assertEquals(ErrorKind.NETWORK, kind(2000, IOException("eof")))
        // Played from the device, a damaged stream is a damaged file.
        assertEquals(ErrorKind.OFFLINE_FILE_CORRUPTED, kind(3001, null, local = true))
        assertEquals(ErrorKind.OFFLINE_FILE_CORRUPTED, kind(2000, IOException("eof"), local = true))
        // Code 4003 stays DECODE_FORMAT even when the file is played from the device.
        assertEquals(ErrorKind.DECODE_FORMAT, kind(4003, null, local = true))
    }

    @Test
    fun onlyDecoderFailuresFallBackToSoftwareDecoding() {
        // A Media3 decoder exception used as a cause below.
        val decoder = MediaCodecDecoderException(IllegalStateException(), null)
        // Code 4003 alone is skippable, with no cause needed.
        assertTrue(ErrorClassifier.isSkippableError(4003, null))
        // Under code 1000 only a decoder exception or an IllegalArgumentException nested in the
        // cause qualifies, not a plain RuntimeException.
        assertTrue(ErrorClassifier.isSkippableError(1000, RuntimeException(decoder)))
        assertTrue(ErrorClassifier.isSkippableError(1000, RuntimeException(IllegalArgumentException())))
        assertFalse(ErrorClassifier.isSkippableError(1000, RuntimeException("other")))
        // A socket failure in the cause vetoes the skip even for 4003.
        assertFalse(ErrorClassifier.isSkippableError(4003, IOException(SocketException())))
        // The same decoder exception under codes 2001 or 6000 is not skippable, so the code gates
        // it as well as the cause.
        assertFalse(ErrorClassifier.isSkippableError(2001, decoder))
        assertFalse(ErrorClassifier.isSkippableError(6000, decoder))
    }

    @Test
    fun httpSourcesLeaveServerErrorsAndTimeoutsToTheLineRecovery() {
        // With the first argument true, timeouts, 503 and 416 get no delay.
        assertEquals(C.TIME_UNSET, ErrorClassifier.getRetryDelay(true, IOException(SocketTimeoutException()), 1, 5))
        assertEquals(C.TIME_UNSET, ErrorClassifier.getRetryDelay(true, status(503), 1, 5))
        assertEquals(C.TIME_UNSET, ErrorClassifier.getRetryDelay(true, status(416), 1, 5))
        // The same timeout gets a 500 ms first backoff when the first argument is false.
        assertEquals(500L, ErrorClassifier.getRetryDelay(false, IOException(SocketTimeoutException()), 1, 5))
        // A 429 from an HTTP source at attempt 2 is still delayed 1000 ms.
        assertEquals(1000L, ErrorClassifier.getRetryDelay(true, status(429), 2, 5))
        // A timeout caused by a TransportException doesn't count as a network timeout.
        assertFalse(ErrorClassifier.isNetworkTimeoutOrServerError(SocketTimeoutException().initCause(transport)))
    }

    @Test
    fun rangeFailuresAreRecognisedOnlyWhileStreaming() {
        // Recognised from a 416 status, from an EOFException inside an IOException, or from the
        // third argument 416 with code 0.
        assertTrue(ErrorClassifier.isRangeNotSatisfiable(2004, status(416), null, false))
        assertTrue(ErrorClassifier.isRangeNotSatisfiable(2000, IOException(EOFException()), null, false))
        assertTrue(ErrorClassifier.isRangeNotSatisfiable(0, null, 416, false))
        // A 404 status is not a range failure.
        assertFalse(ErrorClassifier.isRangeNotSatisfiable(2004, status(404), null, false))
        // With the last argument true, the same 416 is not recognised.
        assertFalse(ErrorClassifier.isRangeNotSatisfiable(0, null, 416, true))
    }
}
