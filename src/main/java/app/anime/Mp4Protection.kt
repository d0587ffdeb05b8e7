package app.anime

import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Protection layout of a progressive (non-fragmented) 'cenc' MP4 (ISO/IEC 23001-7), read from its moov: the header
 * patches that make the file read as clear (protected sample entries back to their original
 * format, sinf and pssh boxes to free) and every encrypted sample with its IV and subsamples.
 */
class Mp4Protection(val patches: List<Patch>, val samples: List<Sample>) {

    /** bytes replace the file's bytes at position. */
    class Patch(val position: Long, val bytes: ByteArray)

    /** subsamples holds (clear, protected) byte counts in pairs, or is null for a whole-sample run. */
    class Sample(val offset: Long, val size: Int, val iv: ByteArray, val subsamples: IntArray?)

    /** Sequential reads over a CacheWriter that can jump, counting the bytes read. */
    class Reader(private val source: CacheSupport.CacheWriter) {
        var bytesRead = 0L
        private var opened = false

        fun seek(position: Long) {
            if (opened) source.close()
            source.reopenAt(position)
            opened = true
        }

        /** Fills length bytes, or returns null at a clean end of input before the first byte. */
        fun readFully(length: Int, endAllowed: Boolean = false): ByteArray? {
            val out = ByteArray(length)
            var done = 0
            while (done < length) {
                val n = source.read(out, done, length - done)
                if (n == -1) {
                    if (done == 0 && endAllowed) return null
                    throw EOFException()
                }
                done += n
                bytesRead += n
            }
            return out
        }
    }

    private class Track {
        var scheme: String? = null
        var ivSize = 0
        var constantIv: ByteArray? = null
        var protected = false
        var sizes = LongArray(0)
        var chunkOffsets = LongArray(0)
        var stsc = IntArray(0)
        var auxDefaultSize = 0
        var auxSizes: IntArray? = null
        var auxOffsets = LongArray(0)
    }

    companion object {
        private const val MAX_MOOV = 64 * 1024 * 1024

        @Throws(IOException::class)
        fun read(reader: Reader): Mp4Protection {
            var position = 0L
            reader.seek(0)
            while (true) {
                val header = reader.readFully(8, endAllowed = true) ?: throw IOException("no moov box")
                var size = ByteBuffer.wrap(header, 0, 4).int.toLong() and 0xffffffffL
                val type = String(header, 4, 4, Charsets.ISO_8859_1)
                var headerSize = 8
                if (size == 1L) {
                    size = ByteBuffer.wrap(reader.readFully(8)!!).long
                    headerSize = 16
                }
                if (type == "moov") {
                    if (size < headerSize || size - headerSize > MAX_MOOV) throw IOException("bad moov size")
                    val body = reader.readFully((size - headerSize).toInt())!!
                    return parseMoov(reader, body, position + headerSize)
                }
                if (size < headerSize) throw IOException("no moov box")
                position += size
                reader.seek(position)
            }
        }

        private fun children(data: ByteArray, from: Int, to: Int, visit: (String, Int, Int) -> Unit) {
            var p = from
            while (p + 8 <= to) {
                val size = ByteBuffer.wrap(data, p, 4).int
                if (size < 8 || p + size > to) return
                visit(String(data, p + 4, 4, Charsets.ISO_8859_1), p, p + size)
                p += size
            }
        }

        private fun parseMoov(reader: Reader, moov: ByteArray, base: Long): Mp4Protection {
            val patches = ArrayList<Patch>()
            val tracks = ArrayList<Track>()
            children(moov, 0, moov.size) { type, start, end ->
                // Fragmented files keep their sample tables and IVs in moof boxes, which this layout does not read.
                if (type == "mvex") throw IOException("fragmented cenc MP4 is not supported")
                if (type == "pssh") patches.add(Patch(base + start + 4, "free".toByteArray()))
                if (type == "trak") tracks.add(parseContainer(moov, start + 8, end, base, patches, Track()))
            }
            val samples = ArrayList<Sample>()
            for (track in tracks) {
                if (!track.protected || track.scheme != "cenc") continue
                samples.addAll(trackSamples(reader, track))
            }
            samples.sortBy { it.offset }
            return Mp4Protection(patches, samples)
        }

        private fun parseContainer(d: ByteArray, from: Int, to: Int, base: Long, patches: MutableList<Patch>, track: Track): Track {
            children(d, from, to) { type, s, e ->
                val b = ByteBuffer.wrap(d, s + 8, e - s - 8)
                when (type) {
                    "mdia", "minf", "stbl" -> parseContainer(d, s + 8, e, base, patches, track)
                    "stsd" -> parseStsd(d, s + 16, e, base, patches, track)
                    "stsz" -> {
                        b.int
                        val fixed = b.int.toLong() and 0xffffffffL
                        val count = b.int
                        track.sizes = LongArray(count) { if (fixed != 0L) fixed else b.int.toLong() and 0xffffffffL }
                    }
                    "stsc" -> {
                        b.int
                        track.stsc = IntArray(b.int * 3) { b.int }
                    }
                    "stco" -> {
                        b.int
                        track.chunkOffsets = LongArray(b.int) { b.int.toLong() and 0xffffffffL }
                    }
                    "co64" -> {
                        b.int
                        track.chunkOffsets = LongArray(b.int) { b.long }
                    }
                    "saiz" -> {
                        val flags = b.int and 0xffffff
                        if (flags and 1 != 0) b.long
                        track.auxDefaultSize = b.get().toInt() and 0xff
                        val count = b.int
                        if (track.auxDefaultSize == 0) track.auxSizes = IntArray(count) { b.get().toInt() and 0xff }
                        else track.auxSizes = IntArray(count) { track.auxDefaultSize }
                    }
                    "saio" -> {
                        val versionFlags = b.int
                        if (versionFlags and 1 != 0) b.long
                        val version = versionFlags ushr 24
                        track.auxOffsets = LongArray(b.int) { if (version == 0) b.int.toLong() and 0xffffffffL else b.long }
                    }
                }
            }
            return track
        }

        private fun parseStsd(d: ByteArray, from: Int, to: Int, base: Long, patches: MutableList<Patch>, track: Track) {
            children(d, from, to) { type, s, e ->
                // Fixed fields before an entry's child boxes: visual 78 bytes, audio 28 (+16 for v1, +36 for v2).
                val fixed = when (type) {
                    "encv" -> 78
                    "enca" -> when (ByteBuffer.wrap(d, s + 16, 2).short.toInt()) { 1 -> 44; 2 -> 64; else -> 28 }
                    else -> return@children
                }
                children(d, s + 8 + fixed, e) { child, cs, ce ->
                    if (child != "sinf") return@children
                    patches.add(Patch(base + cs + 4, "free".toByteArray()))
                    children(d, cs + 8, ce) { part, ps, pe ->
                        when (part) {
                            "frma" -> patches.add(Patch(base + s + 4, d.copyOfRange(ps + 8, ps + 12)))
                            "schm" -> track.scheme = String(d, ps + 12, 4, Charsets.ISO_8859_1)
                            "schi" -> children(d, ps + 8, pe) { t, ts, te ->
                                if (t == "tenc") {
                                    val b = ByteBuffer.wrap(d, ts + 8, te - ts - 8)
                                    b.int
                                    b.short
                                    track.protected = b.get().toInt() != 0
                                    track.ivSize = b.get().toInt() and 0xff
                                    b.position(b.position() + 16)
                                    if (track.protected && track.ivSize == 0) {
                                        val ivLength = b.get().toInt() and 0xff
                                        track.constantIv = ByteArray(ivLength).also { b.get(it) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        private fun trackSamples(reader: Reader, track: Track): List<Sample> {
            // Sample offsets from the chunk offsets and the sample-to-chunk runs.
            val offsets = LongArray(track.sizes.size)
            var sample = 0
            for (chunk in track.chunkOffsets.indices) {
                var perChunk = 0
                var i = 0
                while (i < track.stsc.size && track.stsc[i] - 1 <= chunk) {
                    perChunk = track.stsc[i + 1]
                    i += 3
                }
                var offset = track.chunkOffsets[chunk]
                repeat(perChunk) {
                    if (sample < offsets.size) {
                        offsets[sample] = offset
                        offset += track.sizes[sample]
                        sample++
                    }
                }
            }
            // Sample auxiliary information: one run at auxOffsets[0], or one run per chunk.
            val auxSizes = track.auxSizes
            val aux = arrayOfNulls<ByteArray>(offsets.size)
            if (auxSizes != null && track.auxOffsets.isNotEmpty()) {
                if (track.auxOffsets.size == 1) {
                    reader.seek(track.auxOffsets[0])
                    for (n in aux.indices) if (n < auxSizes.size) aux[n] = reader.readFully(auxSizes[n])
                } else {
                    var n = 0
                    for (chunk in track.chunkOffsets.indices) {
                        if (chunk >= track.auxOffsets.size) break
                        reader.seek(track.auxOffsets[chunk])
                        val end = if (chunk + 1 < track.chunkOffsets.size) offsets.indexOfFirst { it >= track.chunkOffsets[chunk + 1] }.let { if (it < 0) aux.size else it } else aux.size
                        while (n < end && n < auxSizes.size) {
                            aux[n] = reader.readFully(auxSizes[n])
                            n++
                        }
                    }
                }
            }
            return offsets.indices.map { n ->
                val info = aux[n]
                val ivSize = track.ivSize
                val iv = if (ivSize == 0) track.constantIv ?: ByteArray(16) else info?.copyOf(ivSize) ?: ByteArray(ivSize)
                var subsamples: IntArray? = null
                if (info != null && info.size >= ivSize + 2) {
                    val b = ByteBuffer.wrap(info, ivSize, info.size - ivSize)
                    val count = b.short.toInt() and 0xffff
                    subsamples = IntArray(count * 2) { if (it % 2 == 0) b.short.toInt() and 0xffff else b.int }
                }
                Sample(offsets[n], track.sizes[n].toInt(), iv, subsamples)
            }
        }
    }
}
