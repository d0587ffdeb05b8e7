/*
 * Checks the decision helpers that steer playback recovery, all called directly with plain values
 * so no player or network is involved. One test covers which retry step follows a failure. Others
 * cover which buttons the error dialog gets and which download trigger a changed nonce pair
 * selects. The rest cover how many loadable retries a channel allows, which URLs survive
 * sanitising, and which message code a classified failure becomes.
 */
package app.tv

import app.anime.PlaybackLine
import app.playback.DownloadTrigger
import app.playback.decoder.ErrorClassifier
import app.playback.decoder.ErrorKind
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException

class PlaybackUtilsTest {
    /**
     * Line ids in order a, b, c; the retry test always treats "a" as the line now playing.
     */
    private val lines = listOf(PlaybackLine("a", "A"), PlaybackLine("b", "B"), PlaybackLine("c", "C"))

    @Test
    fun autoRecoveryUsesBackupThenRefreshesThenRotatesLines() {
        // Only the channel, the refresh count, the backup flag and the tried set vary; the line
        // list, current line "a" and the trailing 2 stay fixed for every case below.
        fun decide(mode: ContentType, refreshes: Int, backup: Boolean, tried: Set<String>) =
            PlaybackUtilsKt.decideRetry(mode, refreshes, backup, lines, "a", tried, 2)
        // A backup URL is taken first, even though five refreshes have already been spent.
        assertEquals(AutoRecoveryDecision(LineAction.USE_BACKUP_URL, null), decide(ContentType.MAINLAND, 5, true, emptySet()))
        assertEquals(AutoRecoveryDecision(LineAction.SAME_LINE_REFRESH, null), decide(ContentType.ANIME, 0, false, emptySet()))
        // Anime after one refresh rotates lines: "a" is current and "b" was tried, so the first
        // remaining line is lines[2], "c".
        assertEquals(AutoRecoveryDecision(LineAction.SWITCH_ANIME_LINE, lines[2]), decide(ContentType.ANIME, 1, false, setOf("b")))
        // With "b" and "c" tried and "a" current, no anime line is left, so recovery reports
        // EXHAUSTED.
        assertEquals(AutoRecoveryDecision(LineAction.EXHAUSTED, null), decide(ContentType.ANIME, 1, false, setOf("b", "c")))
        // Mainland with one refresh spent refreshes the same line again, while international with
        // two spent and no backup is exhausted.
        assertEquals(AutoRecoveryDecision(LineAction.SAME_LINE_REFRESH, null), decide(ContentType.MAINLAND, 1, false, emptySet()))
        assertEquals(AutoRecoveryDecision(LineAction.EXHAUSTED, null), decide(ContentType.INTERNATIONAL, 2, false, emptySet()))
    }

    @Test
    fun errorDialogOffersLineSwitchAndSoftwareDecoding() {
        // Every line id is passed as the last argument in the first two cases.
        val all = setOf("a", "b", "c")
        // An anime decode-format failure on line "c" turns on both flags and proposes lines[0].
        assertEquals(PlaybackErrorButtonsSpec(true, true, lines[0]),
            PlaybackUtilsKt.decideErrorRecovery(ContentType.ANIME, ErrorKind.DECODE_FORMAT, "", false, lines, "c", all))
        // Mainland with the fourth argument true gets neither flag and no line.
        assertEquals(PlaybackErrorButtonsSpec(false, false, null),
            PlaybackUtilsKt.decideErrorRecovery(ContentType.MAINLAND, ErrorKind.DECODE_FORMAT, "", true, lines, "c", all))
        // With a single line that is already current there is no line to offer, yet a network
        // failure carrying "no_video_track" still sets the second flag.
        assertEquals(PlaybackErrorButtonsSpec(false, true, null),
            PlaybackUtilsKt.decideErrorRecovery(ContentType.ANIME, ErrorKind.NETWORK, "no_video_track", false, lines.take(1), "a", emptySet()))
    }

    @Test
    fun nonceChangesPickTheLoadTrigger() {
        // The tracker starts at the pair (3, 1); both createRetryState and evaluateTrackChange
        // compare new values against it.
        val tracker = LoadNonceTracker(3, 1)
        // Only the first value moves (3 to 4): the plan is a ManualRetry with both flags set and a
        // tracker advanced to (4, 1).
        val reload = PlaybackUtilsKt.createRetryState(tracker, 4, 1, null, null, 0)
        assertEquals(LoadRequestPlan(DownloadTrigger.ManualRetry, true, true, LoadNonceTracker(4, 1)), reload)
        // When the second value also changes (1 to 2), the trigger becomes EntitlementRefresh
        // instead.
        assertEquals(DownloadTrigger.EntitlementRefresh, PlaybackUtilsKt.createRetryState(tracker, 4, 2, null, null, 0).trigger)
        // Unchanged values give an Initial plan with both flags off and the same tracker back.
        assertEquals(LoadRequestPlan(DownloadTrigger.Initial, false, false, tracker), PlaybackUtilsKt.createRetryState(tracker, 3, 1, null, null, 0))
        // Against the advanced tracker (4, 1), the same pair forces no refresh, while a changed
        // second value does.
        assertEquals(false, PlaybackUtilsKt.evaluateTrackChange(reload.nextTracker, 4, 1).forceRefresh)
        assertEquals(true, PlaybackUtilsKt.evaluateTrackChange(reload.nextTracker, 4, 2).forceRefresh)
    }

    @Test
    fun mainlandGivesUpAfterOneRetryWhileStarting() {
        // The lambda reads this var on every call, so flipping it changes the answer without
        // building a new strategy.
        var starting = true
        val mainland = PlaybackUtilsKt.createLoadStrategy(ContentType.MAINLAND) { starting }
        // Mainland allows 1 loadable retry while starting and 5 once started; anime gets 5 even
        // while starting.
        assertEquals(1, mainland.getMinimumLoadableRetryCount(0))
        starting = false
        assertEquals(5, mainland.getMinimumLoadableRetryCount(0))
        assertEquals(5, PlaybackUtilsKt.createLoadStrategy(ContentType.ANIME) { true }.getMinimumLoadableRetryCount(0))
    }

    @Test
    fun onlyHttpUrlsToARealHostPass() {
        // Surrounding spaces are trimmed from an accepted URL; a rejected one comes back as an
        // empty string.
        assertEquals("https://cdn.example/v.m3u8", PlaybackUtilsKt.sanitizeUrl("  https://cdn.example/v.m3u8 "))
        // Localhost is refused in any letter case and with a port, as are a non-HTTP scheme and an
        // empty host.
        assertEquals("", PlaybackUtilsKt.sanitizeUrl("http://LOCALHOST:8080/v.m3u8"))
        assertEquals("", PlaybackUtilsKt.sanitizeUrl("ftp://cdn.example/v.m3u8"))
        assertEquals("", PlaybackUtilsKt.sanitizeUrl("https:///v.m3u8"))
    }

    @Test
    fun playbackFailuresMapToTheirMessages() {
        // Runs classifyFailure and then toUserMessage; policy limits get a "limit:" prefix so they
        // can't be mistaken for toast codes, and any other result type fails the cast.
        fun gate(code: Int, cause: Throwable?, status: Int?) =
            when (val g = PlaybackUtilsKt.toUserMessage(ErrorClassifier.classifyFailure(code, cause, status, false))) {
                is GateResult.PolicyLimit -> "limit:" + g.code
                else -> (g as GateResult.ToastOrInline).code
            }
        // By HTTP status: 403 reads as an expired link, 429 as a rate-limit policy and 500 as an
        // unavailable source.
        assertEquals("source_link_expired", gate(0, null, 403))
        assertEquals("limit:rate_limited", gate(0, null, 429))
        assertEquals("source_unavailable", gate(0, null, 500))
        // For a wrapped IOException the inner cause picks the code: timeout, unknown host, missing
        // file or certificate failure.
        assertEquals("network_timeout", gate(0, IOException(SocketTimeoutException()), null))
        assertEquals("network_error", gate(0, IOException(UnknownHostException()), null))
        assertEquals("offline_file_corrupted", gate(0, IOException(FileNotFoundException()), null))
        assertEquals("transport_security_failed", gate(0, IOException(CertificateException()), null))
        // Code 4003 with no cause or status maps to decode_format.
        assertEquals("decode_format", gate(4003, null, null))
    }
}
