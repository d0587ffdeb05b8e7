/*
 * Drives QrLoginStateMapper's transitions with explicit epoch seconds, so each remaining count is
 * plain arithmetic. Covered are building the waiting state, ticking the countdown, applying poll
 * statuses and refreshing a ticket against the server's expiry. The last test maps throwables to
 * Failed codes.
 */
package app.tv

import app.session.BackoffException
import app.session.LoginRequired
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class QrLoginStateMapperTest {
    private val mapper = QrLoginStateMapper.instance
    /**
     * Expires locally at 1000 with server expiry and clock offset both 0, so remaining seconds are
     * 1000 minus now.
     */
    private val ticket = QrTicket("q1", "qr://q1", 1000, 0, 0)
    private val waiting = QrLoginState.WaitingScan(ticket, 60)
    /**
     * Only status, server expiry and nickname vary between polls; avatar is always "a.png".
     */
    private fun poll(status: String, expiresAt: Long = 0, nickname: String = "") = QrPollResult(status, expiresAt, nickname, "a.png", "", "", null, null)

    @Test
    fun countdownEndsInExpiry() {
        // At 940 there are 60 seconds left; at 1000 none remain, so the state is Expired.
        assertEquals(waiting, mapper.createWaitingState(ticket, 940))
        assertTrue(mapper.createWaitingState(ticket, 1000) is QrLoginState.Expired)
        // Ticking keeps the state kind and its nickname and avatar: 1000 - 990 = 10, 1000 - 995 =
        // 5, and at 1000 it expires.
        assertEquals(QrLoginState.WaitingScan(ticket, 10), mapper.tickCountdown(waiting, 990))
        val scanned = QrLoginState.ScannedConfirming(ticket, 50, "小明", "a.png")
        assertEquals(QrLoginState.ScannedConfirming(ticket, 5, "小明", "a.png"), mapper.tickCountdown(scanned, 995))
        assertTrue(mapper.tickCountdown(scanned, 1000) is QrLoginState.Expired)
    }

    @Test
    fun pollStatusesMoveTheFlowForwardOnly() {
        // Status compares without case; a scan keeps the ticket and recomputes 60 seconds left.
        assertEquals(QrLoginState.ScannedConfirming(ticket, 60, "小明", "a.png"), mapper.applyPoll(waiting, poll("SCANNED", nickname = "小明"), 940))
        assertEquals(QrLoginState.Confirmed("小明"), mapper.applyPoll(waiting, poll("confirmed", nickname = "小明"), 940))
        // A blank nickname on confirmation is replaced by a non-blank one.
        assertTrue((mapper.applyPoll(waiting, poll("confirmed", nickname = " "), 940) as QrLoginState.Confirmed).nickname.isNotBlank())
        assertTrue(mapper.applyPoll(waiting, poll("expired"), 940) is QrLoginState.Expired)
        assertTrue(mapper.applyPoll(waiting, poll("canceled"), 940) is QrLoginState.Canceled)
        // An unknown status such as "queued" leaves the flow waiting with 1000 - 950 = 50 seconds;
        // a pending poll at 1000 expires it.
        assertEquals(QrLoginState.WaitingScan(ticket, 50), mapper.applyPoll(waiting, poll("queued"), 950))
        assertTrue(mapper.applyPoll(waiting, poll("pending"), 1000) is QrLoginState.Expired)
        val confirmed = QrLoginState.Confirmed("小明")
        // A confirmed state is final: a later poll returns the very same instance.
        assertSame(confirmed, mapper.applyPoll(confirmed, poll("scanned"), 940))
    }

    @Test
    fun serverExpiryIsReadThroughTheClockOffset() {
        // Created with a server expiry of 1005, stretched locally to 1180: the code stays valid.
        val stretched = QrTicket("q1", "qr://q1", 1180, 1005, 175)
        // Server expiry 1005 plus offset 175 gives 1180, the local expiry, so at 1010 there are
        // 1180 - 1010 = 170 seconds left.
        assertEquals(170L, (mapper.applyPoll(QrLoginState.WaitingScan(stretched, 175), poll("pending", 1005), 1010) as QrLoginState.WaitingScan).remainingSeconds)
        // The local expiry 1100 is kept and the offset becomes 1100 - 1040 = 60.
        val skewed = mapper.refreshTicket(QrTicket("q1", "qr://q1", 1100, 0, 0), poll("pending", 1040), 1050)
        assertEquals(listOf(1100L, 60L), listOf(skewed.expiresAtEpochSec, skewed.clockOffsetSec))
    }

    @Test
    fun errorsBecomeFailedStatesWithTheirCodes() {
        fun code(t: Throwable) = (mapper.fromThrowable(t) as QrLoginState.Failed).code
        // A BackoffException with its flag set maps to tv_device_banned, an IOException to
        // network_error, and LoginRequired to the generic qr_error.
        assertEquals(listOf("tv_device_banned", "network_error", "qr_error"), listOf(code(BackoffException(null, 0L, true)), code(IOException()), code(LoginRequired())))
    }
}
