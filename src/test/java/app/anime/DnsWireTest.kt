/*
 * Tests DnsWire.encodeQuery and decodeAnswers on hand-built DNS messages: a TXT query is answered
 * through a CNAME, the record's strings are joined, and a reply whose transaction id differs from
 * the query is refused.
 */
package app.anime

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream

class DnsWireTest {
    /**
     * Writes a 16-bit value in network byte order.
     */
    private fun ByteArrayOutputStream.u16(v: Int) { write(v shr 8 and 255); write(v and 255) }
    /**
     * Writes a name as length-prefixed labels followed by a zero byte, without compression.
     */
    private fun ByteArrayOutputStream.name(host: String) {
        host.split('.').forEach { write(it.length); write(it.toByteArray()) }; write(0)
    }

    @Test
    fun txtAnswerIsFoundThroughCnameAndJoined() {
        val query = DnsWire.encodeQuery("disc.standin.test.", 16, 0x1234)
        // Id 0x1234, flags 0x0100 with recursion desired, one question, and no other records.
        val header = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0)
        assertArrayEquals(header, query.copyOfRange(0, 12))

        val answer = ByteArrayOutputStream().apply {
            // The reply copies the query id, sets flags 0x8180, and carries one question and three
            // answers.
            write(query, 0, 2); write(0x81); write(0x80); u16(1); u16(3); u16(0); u16(0)
            write(query, 12, query.size - 12)
            // A compression pointer back to the question name at offset 12, with type 5 (CNAME)
            // and a TTL of 60.
            u16(0xc00c); u16(5); u16(1); u16(0); u16(60)
            val target = ByteArrayOutputStream().apply { name("txt.standin.test") }.toByteArray()
            u16(target.size); write(target)
            name("txt.standin.test"); u16(16); u16(1); u16(0); u16(7200)
            // The TXT data is 12 bytes long: two length-prefixed strings of 5 bytes each.
            u16(12); write(5); write("DB1:a".toByteArray()); write(5); write("bcdef".toByteArray())
            // A TXT answer for an unrelated name, which must be skipped.
            name("other.test"); u16(16); u16(1); u16(0); u16(60)
            u16(2); write(1); write('x'.code)
        }.toByteArray()
        // The name matches regardless of case, the two strings are joined, and the TTL comes out
        // as 600, not the 60 or 7200 that were sent.
        assertEquals(listOf("DB1:abcdef" to 600L), DnsWire.decodeAnswers(answer, "DISC.standin.test", 16, 0x1234))
        // A transaction id of 0x1235 does not match the reply, so decoding throws
        // IllegalArgumentException.
        runCatching { DnsWire.decodeAnswers(answer, "disc.standin.test", 16, 0x1235) }
            .let { assertEquals(IllegalArgumentException::class.java, it.exceptionOrNull()?.javaClass) }
    }
}
