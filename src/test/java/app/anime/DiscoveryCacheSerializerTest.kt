package app.anime

import org.junit.Assert.assertEquals
import org.junit.Test
import javax.crypto.KeyGenerator

class DiscoveryCacheSerializerTest {
    @Test
    fun storedStateWithAPendingBootstrapLoadsAgain() {
        // A stored envelope with a pending bootstrap envelope beside it, as ResolverCore saves it.
        val state = EndpointConfig("{}", 3L, "a".repeat(64), 1_700_000_000L, "", emptyMap(), "", 0L, "", 0L, 0L, "DB1:pending", 1_700_000_100L)
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val mac: (ByteArray) -> ByteArray = { it.reversedArray() }
        assertEquals(state, DiscoveryCacheSerializer.decodeState(DiscoveryCacheSerializer.encryptState(state, key, false, mac), key, false, mac))
    }
}
