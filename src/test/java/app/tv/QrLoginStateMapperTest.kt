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
    private val ticket = QrTicket("q1", "qr://q1", 1000, 0, 0)

    private fun poll(status: String, expiresAt: Long = 0, nickname: String = "", avatar: String = "") =
        QrPollResult(status, expiresAt, nickname, avatar, "", "", null, null)

    @Test
    fun waitingAndScannedStatesCountDownToExpiry() {
        val waiting = mapper.createWaitingState(ticket, 940)
        assertEquals(QrLoginState.WaitingScan(ticket, 60), waiting)
        assertTrue(mapper.createWaitingState(ticket, 1000) is QrLoginState.Expired)
        assertEquals(QrLoginState.WaitingScan(ticket, 10), mapper.tickCountdown(waiting, 990))
        assertTrue(mapper.tickCountdown(waiting, 1000) is QrLoginState.Expired)

        val scanned = QrLoginState.ScannedConfirming(ticket, 50, "小明", "a.png")
        assertEquals(QrLoginState.ScannedConfirming(ticket, 5, "小明", "a.png"), mapper.tickCountdown(scanned, 995))
        assertTrue(mapper.tickCountdown(scanned, 1200) is QrLoginState.Expired)
        val done = QrLoginState.Confirmed("小明")
        assertSame(done, mapper.tickCountdown(done, 2000))
    }

    @Test
    fun pollStatusesMoveTheFlowForwardOnly() {
        val waiting = QrLoginState.WaitingScan(ticket, 60)
        assertEquals(QrLoginState.ScannedConfirming(ticket, 60, "小明", "a.png"),
            mapper.applyPoll(waiting, poll("SCANNED", nickname = "小明", avatar = "a.png"), 940))
        assertTrue((mapper.applyPoll(waiting, poll("scanned"), 940) as QrLoginState.ScannedConfirming).nickname.isNotBlank())
        assertEquals(QrLoginState.Confirmed("小明"), mapper.applyPoll(waiting, poll("confirmed", nickname = "小明"), 940))
        assertTrue((mapper.applyPoll(waiting, poll("Confirmed", nickname = " "), 940) as QrLoginState.Confirmed).nickname.isNotBlank())
        assertTrue(mapper.applyPoll(waiting, poll("expired"), 940) is QrLoginState.Expired)
        assertTrue(mapper.applyPoll(waiting, poll("canceled"), 940) is QrLoginState.Canceled)
        assertEquals(QrLoginState.WaitingScan(ticket, 50), mapper.applyPoll(waiting, poll("pending"), 950))
        assertEquals(QrLoginState.WaitingScan(ticket, 50), mapper.applyPoll(waiting, poll("queued"), 950))
        assertTrue(mapper.applyPoll(waiting, poll("pending"), 1000) is QrLoginState.Expired)

        // A late poll cannot reopen a finished flow.
        val confirmed = QrLoginState.Confirmed("小明")
        assertSame(confirmed, mapper.applyPoll(confirmed, poll("scanned"), 940))
    }

    @Test
    fun serverExpiryIsReadThroughTheTicketsClockOffset() {
        // The ticket was created with a server expiry of 1005, stretched locally to 1180.
        val stretched = QrTicket("q1", "qr://q1", 1180, 1005, 175)
        assertEquals(1180L, mapper.refreshTicket(stretched, poll("pending", 1005), 1010).expiresAtEpochSec)
        assertEquals(QrLoginState.WaitingScan(mapper.refreshTicket(stretched, poll("pending", 1005), 1010), 170),
            mapper.applyPoll(QrLoginState.WaitingScan(stretched, 175), poll("pending", 1005), 1010))

        // A server clock behind ours: its expiry has passed locally while ours has not.
        val skewed = mapper.refreshTicket(QrTicket("q1", "qr://q1", 1100, 0, 0), poll("pending", 1040), 1050)
        assertEquals(1100L, skewed.expiresAtEpochSec)
        assertEquals(60L, skewed.clockOffsetSec)
        assertEquals(1300L, mapper.refreshTicket(QrTicket("q1", "qr://q1", 1000, 1000, 0), poll("pending", 1300), 950).expiresAtEpochSec)
        assertSame(ticket, mapper.refreshTicket(ticket, poll("pending", 0), 950))
    }

    @Test
    fun errorsBecomeFailedStatesWithTheirCodes() {
        fun failed(t: Throwable) = mapper.fromThrowable(t) as QrLoginState.Failed
        assertEquals("tv_device_banned", failed(BackoffException(null, 0L, true)).code)
        assertEquals("network_error", failed(IOException("reset")).code)
        assertEquals("qr_error", failed(LoginRequired()).code)
        assertEquals("unknown_error", failed(IllegalStateException("other")).code)
    }
}
