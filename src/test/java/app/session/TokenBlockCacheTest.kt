/*
 * Tests TokenBlockCache, which stores RiskRestricted errors per token on an injected clock and
 * rethrows them from enforceBlock until the restriction ends. Blank tokens are not stored. A
 * manual restriction, or one missing either time, never lapses. At most eight tokens are kept, and
 * the oldest recorded one is dropped first.
 */
package app.session

import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TokenBlockCacheTest {
    private var now = 50_000L
    private val cache = TokenBlockCache { now }

    /**
     * True when enforceBlock throws anything for the token.
     */
    private fun refused(token: String) = runCatching { cache.enforceBlock(token) }.exceptionOrNull() != null

    @Test
    fun aRestrictedTokenIsRefusedLocallyUntilTheRestrictionEnds() {
        // An end of 1100 against server time 1000 is 100 s, so from local 50_000 the block ends at
        // 150_000.
        val e = RiskRestricted(1100, 1000, false)
        cache.recordRestriction("tok", e)
        // The blank token is not stored, as the enforceBlock(" ") call below shows.
        cache.recordRestriction(" ", e)
        now = 149_999
        assertSame(e, assertThrows(RiskRestricted::class.java) { cache.enforceBlock("tok") })
        cache.enforceBlock("other")
        cache.enforceBlock(" ")
        now = 150_000
        // At 150_000 the block has ended, and a second check is also clear.
        cache.enforceBlock("tok")
        cache.enforceBlock("tok")
    }

    @Test
    fun manualOrIncompleteRestrictionsNeverLapseAndAnEndedOneIsNotStored() {
        // A manual restriction, or one missing its end or server time, has no end and is still
        // refused at Long.MAX_VALUE.
        cache.recordRestriction("manual", RiskRestricted(2000, 1000, true))
        cache.recordRestriction("noEnd", RiskRestricted(null, 1000, false))
        cache.recordRestriction("noServer", RiskRestricted(2000, null, false))
        // An end earlier than the server time is already over, so it is not stored.
        cache.recordRestriction("over", RiskRestricted(900, 1000, false))
        now = Long.MAX_VALUE
        assertTrue(refused("manual") && refused("noEnd") && refused("noServer"))
        assertTrue(!refused("over"))

        cache.recordRestriction("kept", RiskRestricted(null, null, true))
        // A later timed restriction does not replace a stored permanent one for the same token.
        cache.recordRestriction("kept", RiskRestricted(1000, 1000, false))
        assertTrue(refused("kept"))
    }

    @Test
    fun atMostEightTokensAreKeptDroppingTheOldestRecorded() {
        for (i in 0..7) cache.recordRestriction("t$i", RiskRestricted(null, null, true))
        // Recording t0 again makes it the newest, so adding t8 evicts t1 instead of t0.
        cache.recordRestriction("t0", RiskRestricted(null, null, true))
        cache.recordRestriction("t8", RiskRestricted(null, null, true))
        assertTrue(!refused("t1"))
        assertTrue((0..8).filter { it != 1 }.all { refused("t$it") })
    }
}
