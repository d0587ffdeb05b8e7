/*
 * Exercises CacheStateMapper's binary framing. packFrame and deserializeFrame round-trip a Frame
 * under a kind number. encodeRequest writes four length-prefixed fields. decodeTagged splits a
 * two-byte tag from a length-prefixed body. Both directions throw IllegalArgumentException on a
 * wrong kind, bad field sizes, or too few or too many bytes.
 */
package app.session

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.nio.ByteBuffer

class CacheStateMapperTest {
    private val mapper = CacheStateMapper.INSTANCE
    /**
     * Builds a frame whose nonce, ciphertext and signature sizes and signature version can each be
     * varied. The session id has a non-ASCII character, so its encoded length differs from its
     * character count.
     */
    private fun frame(sigVersion: Int = 1, ct: Int = 16, sig: Int = 64, nonce: Int = 12) = CacheStateMapper.Frame(
        "sess-é", 7, 1_700_000_000_123, ByteArray(nonce) { it.toByte() }, sigVersion, ByteArray(ct) { (it + 1).toByte() },
        ByteArray(sig) { (200 + it).toByte() }, 200)

    @Test
    fun aPackedFrameReadsBackFieldByField() {
        val f = frame()
        val raw = mapper.packFrame(1, f)
        // The packed size is pinned exactly, so any change to the frame layout fails here.
        assertEquals(36 + 7 + 6 + 16 + 64, raw.size)
        val back = mapper.deserializeFrame(raw, 1)
        assertEquals(listOf("sess-é", 7L, 1_700_000_000_123L, 1, 200), listOf(back.session, back.seq, back.timestamp, back.signatureVersion, back.transformProfile))
        assertArrayEquals(f.nonce, back.nonce)
        assertArrayEquals(f.ciphertext, back.ciphertext)
        assertArrayEquals(f.signature, back.signature)
        // Kind 2 with signature version 0 carries an empty signature, and it survives the round
        // trip.
        assertEquals(0, mapper.deserializeFrame(mapper.packFrame(2, frame(0, sig = 0)), 2).signature.size)
    }

    @Test
    fun framesOfAnotherKindOrWithBrokenBoundsAreRefused() {
        val raw = mapper.packFrame(1, frame())
        // Each lambda must throw: reading a kind-1 frame as kind 2, one extra byte, one missing
        // byte, and a changed first byte. Packing must also throw for a default frame as kind 2,
        // kind 2 with a 1-byte signature, signature version 2 under kind 1, a 15-byte ciphertext,
        // an 81-byte signature, an 11-byte nonce, and kind 3.
        for (bad in listOf({ mapper.deserializeFrame(raw, 2) }, { mapper.deserializeFrame(raw + 0, 1) },
                { mapper.deserializeFrame(raw.copyOf(raw.size - 1), 1) },
                { mapper.deserializeFrame(raw.copyOf().also { it[0] = 'X'.code.toByte() }, 1) },
                { mapper.packFrame(2, frame()) }, { mapper.packFrame(2, frame(0, sig = 1)) }, { mapper.packFrame(1, frame(2)) },
                { mapper.packFrame(1, frame(ct = 15)) }, { mapper.packFrame(1, frame(sig = 81)) }, { mapper.packFrame(1, frame(nonce = 11)) },
                { mapper.packFrame(3, frame()) })) {
            assertThrows(IllegalArgumentException::class.java) { bad() }
        }
    }

    @Test
    fun requestsAndTaggedRepliesAreLengthPrefixed() {
        val req = ByteBuffer.wrap(mapper.encodeRequest("GET", "/a", "t", byteArrayOf(9)))
        // Reads four big-endian int lengths, each followed by that many bytes, which is the layout
        // encodeRequest must produce.
        val parts = List(4) { ByteArray(req.int).also { b -> req.get(b) }.toList() }
        assertEquals(listOf("GET", "/a", "t").map { it.toByteArray().toList() } + listOf(listOf<Byte>(9)), parts)
        assertEquals(0, req.remaining())
        assertThrows(IllegalArgumentException::class.java) { mapper.encodeRequest("DELETES", "/", "", ByteArray(0)) }

        // The tag bytes 0x01 0xF4 read big-endian as 500, then a 4-byte length of 2 covers the two
        // body bytes.
        val (tag, body) = mapper.decodeTagged(byteArrayOf(0x01, 0xF4.toByte(), 0, 0, 0, 2, 'o'.code.toByte(), 'k'.code.toByte()))
        assertEquals(500 to "ok", tag to String(body))
        // Tag 99 is refused here, though tag 500 is accepted. The next case declares a 1-byte body
        // but supplies no bytes.
        assertThrows(IllegalArgumentException::class.java) { mapper.decodeTagged(byteArrayOf(0, 99, 0, 0, 0, 0)) }
        assertThrows(IllegalArgumentException::class.java) { mapper.decodeTagged(byteArrayOf(0x01, 0xF4.toByte(), 0, 0, 0, 1)) }
    }
}
