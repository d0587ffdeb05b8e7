package app.anime

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Disk cache of downloaded bytes keyed by URL, one file per key (SHA-256 of the URL) in dir. An
 * entry older than maxAgeMs reads as missing and is deleted; after each write the oldest files
 * (LastModifiedComparator) are removed until the directory holds at most maxBytes.
 */
class CacheSupport(
    private val dir: File,
    private val maxBytes: Long = 64L * 1024 * 1024,
    private val maxAgeMs: Long = 7L * 24 * 60 * 60 * 1000,
) {
    private fun fileFor(url: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        return File(dir, digest.joinToString("") { "%02x".format(it) })
    }

    @Synchronized
    fun read(url: String): ByteArray? {
        val file = fileFor(url)
        if (!file.isFile) return null
        val age = System.currentTimeMillis() - file.lastModified()
        if (age !in 0..maxAgeMs) {
            file.delete()
            return null
        }
        return runCatching { file.readBytes() }.getOrNull()
    }

    /** Stamp of the stored entry (its write time), or 0 when there is none. */
    @Synchronized
    fun timestampOf(url: String): Long = fileFor(url).takeIf { it.isFile }?.lastModified() ?: 0L

    @Synchronized
    fun write(url: String, bytes: ByteArray) {
        if (bytes.size > maxBytes) return
        dir.mkdirs()
        val file = fileFor(url)
        val temp = File(dir, file.name + ".tmp")
        temp.writeBytes(bytes)
        check(temp.renameTo(file) || (file.delete() && temp.renameTo(file)))
        file.setLastModified(System.currentTimeMillis())
        trim()
    }

    @Synchronized
    fun delete(url: String) {
        fileFor(url).delete()
    }

    @Synchronized
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    private fun trim() {
        val files = dir.listFiles()?.filter { it.isFile }?.sortedWith(LastModifiedComparator()) ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= maxBytes) break
            total -= file.length()
            file.delete()
        }
    }

    /** One cached item as the eviction order sees it: oldest sortKey first, then tieBreakKey. */
    data class CacheEntry(val sortKey: Long, val tieBreakKey: Long?)

    /** Random-access reader over the media resource, used to read its protection layout. */
    interface CacheWriter {
        @Throws(IOException::class)
        fun close()

        @Throws(IOException::class)
        fun read(bytes: ByteArray, offset: Int, length: Int): Int

        @Throws(IOException::class)
        fun reopenAt(position: Long)
    }

    /** The layout read from the resource's header and the reader it was read through. */
    class CacheWriterPair(val metadata: Mp4Protection, val writer: CacheWriter)

    companion object COMPANION {
        /**
         * Reads the protection layout of the MP4 through a fresh reader from supplier; a read
         * failure becomes a CacheWriteException counting the bytes read before it.
         */
        @JvmStatic
        @Throws(CacheWriteException::class)
        fun create(supplier: () -> CacheWriter): CacheWriterPair {
            val writer = supplier()
            val reader = Mp4Protection.Reader(writer)
            try {
                val layout = Mp4Protection.read(reader)
                // The layout is complete; the connection is not held open while the index lives.
                writer.close()
                return CacheWriterPair(layout, writer)
            } catch (e: IOException) {
                runCatching { writer.close() }
                throw CacheWriteException(reader.bytesRead, e)
            }
        }
    }

    /** A cache write failed after bytesWritten bytes had reached the cache. */
    class CacheWriteException(val bytesWritten: Long, cause: Throwable? = null) : IOException(cause)
}
