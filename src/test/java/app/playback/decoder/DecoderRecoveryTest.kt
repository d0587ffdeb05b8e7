/*
 * Tests decoder recovery: how EpisodeRecoveryState escalates per episode, how DecoderSorter orders
 * codecs when software is preferred, and two ErrorClassifier checks. One is the retry delay, which
 * backs off only for timeouts and server errors. The other is network recoverability for a given
 * error code. Robolectric supplies the Android classes that the Media3 exceptions and
 * MediaCodecInfo need.
 */
package app.playback.decoder

import android.app.Application
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.source.BehindLiveWindowException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DecoderRecoveryTest {
    @Test
    fun recoveryEscalatesOncePerEpisode() {
        // Escalation runs per episode and per second argument: a rebuild first, then a software
        // fallback, then nothing.
        val state = EpisodeRecoveryState()
        // A blank episode id gets no action.
        assertNull(state.decideRecovery(" ", 0))
        assertEquals(RecoveryAction.RECLAIM_AND_REBUILD, state.decideRecovery("e1", 0))
        assertEquals(RecoveryAction.SYNCHRONOUS_SOFTWARE_FALLBACK, state.decideRecovery("e1", 0))
        // After both steps are spent, e1 gets null.
        assertNull(state.decideRecovery("e1", 0))
        // A different second argument for the same episode starts the steps again from the
        // rebuild.
        assertEquals(RecoveryAction.RECLAIM_AND_REBUILD, state.decideRecovery("e1", 1))
        state.decideRecovery("e1", 1)
        // reset forgets every episode, so the exhausted pair starts over.
        state.reset()
        assertEquals(RecoveryAction.RECLAIM_AND_REBUILD, state.decideRecovery("e1", 1))
    }

    @Test
    fun softwareDecodersFirstOnlyWhenPreferredForVideo() {
        // Builds an HEVC decoder entry with the given hardware and software-only flags; the other
        // flags are false.
        fun codec(name: String, hardware: Boolean, softwareOnly: Boolean) =
            MediaCodecInfo.newInstance(name, "video/hevc", "video/hevc", null, hardware, softwareOnly, false, false, false)
        val list = listOf(codec("hw", true, false), codec("other", false, false), codec("sw", false, true))
        // With software preferred for video, the software-only codec comes first, then the one
        // flagged neither, then the hardware one.
        assertEquals(listOf("sw", "other", "hw"), DecoderSorter.sortDecoders("video/hevc", list, true).map { (it as MediaCodecInfo).name })
        // For an audio MIME the input sw, other, hw comes back with the hardware codec first, so
        // software is not moved ahead.
        assertEquals(listOf("hw", "sw", "other"), DecoderSorter.sortDecoders("audio/mp4a-latm", list.reversed(), true).map { (it as MediaCodecInfo).name })
    }

    @Test
    fun retryDelayBacksOffOnlyForTransientFailures() {
        fun status(code: Int) = HttpDataSource.InvalidResponseCodeException(code, null, null, emptyMap(), DataSpec(Uri.EMPTY), ByteArray(0))
        val timeout = IOException(SocketTimeoutException())
        // Timeouts back off by doubling from 500 ms, so attempt 4 waits 500 × 2³ = 4000 ms.
        assertEquals(500L, ErrorClassifier.getRetryDelayMs(timeout, 1, 5))
        assertEquals(4000L, ErrorClassifier.getRetryDelayMs(timeout, 4, 5))
        // Attempt 6 would wait 16000 ms, which is capped at 5000.
        assertEquals(5000L, ErrorClassifier.getRetryDelayMs(timeout, 6, 6))
        // Attempt 4 past a limit of 3 gives C.TIME_UNSET, which Media3 treats as no retry.
        assertEquals(C.TIME_UNSET, ErrorClassifier.getRetryDelayMs(timeout, 4, 3))
        // A 503 at attempt 2 waits 1000 ms, the same as a timeout would.
        assertEquals(1000L, ErrorClassifier.getRetryDelayMs(status(503), 2, 5))
        // A 404, a missing file and a bare IOException get no delay.
        assertEquals(C.TIME_UNSET, ErrorClassifier.getRetryDelayMs(status(404), 1, 5))
        assertEquals(C.TIME_UNSET, ErrorClassifier.getRetryDelayMs(IOException(FileNotFoundException()), 1, 5))
        assertEquals(C.TIME_UNSET, ErrorClassifier.getRetryDelayMs(IOException("bare"), 1, 5))
    }

    @Test
    fun networkRecoverableByErrorCode() {
        // Code 3001 is recoverable unless the third argument is true.
        assertTrue(ErrorClassifier.isNetworkRecoverable(3001, null, false))
        assertFalse(ErrorClassifier.isNetworkRecoverable(3001, null, true))
        // Code 3003 is not recoverable, nor is 4001 without a matching cause.
        assertFalse(ErrorClassifier.isNetworkRecoverable(3003, null, false))
        assertFalse(ErrorClassifier.isNetworkRecoverable(4001, null, false))
        // Code 4001 counts once a BehindLiveWindowException is in the cause chain.
        assertTrue(ErrorClassifier.isNetworkRecoverable(4001, IOException(BehindLiveWindowException()), false))
    }
}
