/*
 * Builds DNS query bytes and reads the matching reply, checking that the reply answers exactly the
 * question that was sent. encodeQuery and decodeAnswers must get the same host, type and id,
 * because decoding rejects a reply whose ID, question name or question type differs. A reply that
 * fails a check throws instead of returning an empty list.
 */
package app.anime

import java.io.ByteArrayOutputStream
import java.net.InetAddress

/**
 * RFC 1035 / RFC 8484 wire format for DohResolver: one-question queries with recursion desired, and
 * answer parsing for A, AAAA, TXT and CNAME. Answers come back as (data, TTL) pairs like the JSON
 * path: an IP literal for A/AAAA, the joined character-strings for TXT. CNAME chains are followed
 * up to 8 hops; TTLs are clamped to 0..600 s.
 */
object DnsWire {
    fun encodeQuery(host: String, type: Int, id: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(id shr 8 and 255); out.write(id and 255)
        // 0x01 sets only recursion desired; the next eight bytes declare one question and no
        // answer, authority or additional records.
        out.write(0x01); out.write(0x00)
        listOf(0, 1, 0, 0, 0, 0, 0, 0).forEach { out.write(it) }
        // A trailing dot is dropped; an empty label (as in "a..b" or an empty host) or one over 63
        // bytes fails require.
        host.trimEnd('.').split('.').forEach { label ->
            val bytes = label.toByteArray(Charsets.US_ASCII)
            require(bytes.size in 1..63)
            out.write(bytes.size); out.write(bytes)
        }
        out.write(0)
        out.write(type shr 8 and 255); out.write(type and 255)
        out.write(0); out.write(1)
        return out.toByteArray()
    }

    fun decodeAnswers(bytes: ByteArray, host: String, type: Int, id: Int): List<Pair<String, Long>> {
        require(bytes.size >= 12)
        fun u16(at: Int) = (bytes[at].toInt() and 255 shl 8) or (bytes[at + 1].toInt() and 255)
        fun u32(at: Int) = (u16(at).toLong() shl 16) or u16(at + 2).toLong()
        // The reply must echo the ID, have the response bit set and the truncation bit clear, and
        // carry RCODE 0.
        require(u16(0) == id && bytes[2].toInt() and 0x80 != 0 && bytes[2].toInt() and 0x02 == 0 && bytes[3].toInt() and 0x0f == 0)
        val qd = u16(4); val an = u16(6)
        require(qd == 1 && an <= 64)
        // Follows compression pointers (top bits 11) at most 16 times and returns the lowercased
        // name with the offset just past its first occurrence, so a pointer ends it two bytes on.
        fun name(start: Int): Pair<String, Int> {
            val labels = ArrayList<String>(); var at = start; var end = -1; var jumps = 0
            while (true) {
                val len = bytes[at].toInt() and 255
                when {
                    len == 0 -> { if (end < 0) end = at + 1; break }
                    len and 0xc0 == 0xc0 -> { require(++jumps <= 16); if (end < 0) end = at + 2; at = u16(at) and 0x3fff }
                    else -> { labels += String(bytes, at + 1, len, Charsets.US_ASCII); at += len + 1 }
                }
            }
            return labels.joinToString(".").lowercase() to end
        }
        val (qname, afterName) = name(12)
        require(qname == host.trimEnd('.').lowercase() && u16(afterName) == type)
        // Skips QTYPE and QCLASS.
        var at = afterName + 4
        val records = ArrayList<Triple<String, Int, Pair<String, Long>>>()
        repeat(an) {
            val (owner, next) = name(at)
            // Type, class, TTL and RDLENGTH come before RDATA, ten bytes past the owner name;
            // class is not checked.
            val rtype = u16(next); val ttl = u32(next + 4); val rdlen = u16(next + 8); val rdata = next + 10
            require(rdata + rdlen <= bytes.size)
            val data = when (rtype) {
                // getByAddress throws unless RDATA is 4 or 16 bytes.
                1, 28 -> InetAddress.getByAddress(bytes.copyOfRange(rdata, rdata + rdlen)).hostAddress
                5 -> name(rdata).first
                16 -> buildString {
                    var p = rdata
                    while (p < rdata + rdlen) { val n = bytes[p].toInt() and 255; append(String(bytes, p + 1, n, Charsets.UTF_8)); p += n + 1 }
                }
                else -> null
            }
            // Other types are dropped but still advance at; a TTL of 3600 becomes 600.
            if (data != null) records += Triple(owner, rtype, data to ttl.coerceIn(0, 600))
            at = rdata + rdlen
        }
        val names = mutableSetOf(qname)
        // Each pass adds the CNAME targets of names already reached, so host→a→b needs two passes.
        repeat(8) { records.filter { it.second == 5 && it.first in names }.forEach { names += it.third.first } }
        return records.filter { it.second == type && it.first in names }.map { it.third }
    }
}
