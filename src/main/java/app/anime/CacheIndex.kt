package app.anime

import java.math.BigInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * In-place decryption index of a 'cenc' MP4: write takes bytes read from the resource at position
 * and turns them into the clear file, patching the protection headers and decrypting (AES-CTR)
 * the protected ranges of each encrypted sample with key. writer is the reader the layout was read
 * through; it stays with the index.
 */
class CacheIndex(val metadata: Mp4Protection, val writer: CacheSupport.CacheWriter) {

    fun write(bytes: ByteArray, offset: Int, length: Int, position: Long, key: ByteArray) {
        val end = position + length
        for (patch in metadata.patches) {
            for (i in patch.bytes.indices) {
                val at = patch.position + i
                if (at in position until end) bytes[offset + (at - position).toInt()] = patch.bytes[i]
            }
        }
        val samples = metadata.samples
        // First sample that ends after position.
        var lo = 0
        var hi = samples.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (samples[mid].offset + samples[mid].size <= position) lo = mid + 1 else hi = mid
        }
        var n = lo
        while (n < samples.size && samples[n].offset < end) {
            decryptSample(samples[n], bytes, offset, position, end, key)
            n++
        }
    }

    private fun decryptSample(sample: Mp4Protection.Sample, bytes: ByteArray, offset: Int, position: Long, end: Long, key: ByteArray) {
        // Protected runs as (file offset, length, offset in the sample's encrypted byte stream).
        val subsamples = sample.subsamples ?: intArrayOf(0, sample.size)
        var fileAt = sample.offset
        var streamAt = 0L
        var i = 0
        while (i + 1 < subsamples.size) {
            fileAt += subsamples[i]
            val runLength = subsamples[i + 1].toLong()
            val from = maxOf(fileAt, position)
            val to = minOf(fileAt + runLength, end)
            if (from < to) {
                val skip = streamAt + (from - fileAt)
                val cipher = Cipher.getInstance("AES/CTR/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(counter(sample.iv, skip / 16)))
                if (skip % 16 != 0L) cipher.update(ByteArray((skip % 16).toInt()))
                val at = offset + (from - position).toInt()
                val len = (to - from).toInt()
                cipher.update(bytes, at, len, bytes, at)
            }
            fileAt += runLength
            streamAt += runLength
            i += 2
        }
    }

    /** The 16-byte counter block: the IV (an 8-byte IV padded with zeros) plus block. */
    private fun counter(iv: ByteArray, block: Long): ByteArray {
        val base = BigInteger(1, iv.copyOf(16)).add(BigInteger.valueOf(block))
        val raw = base.toByteArray()
        val out = ByteArray(16)
        val n = minOf(raw.size, 16)
        System.arraycopy(raw, raw.size - n, out, 16 - n, n)
        return out
    }
}
