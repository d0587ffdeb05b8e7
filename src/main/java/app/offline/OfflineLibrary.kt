package app.offline

import android.content.Context
import app.anime.ContentScope
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Downloaded episodes of one content scope, under files/offline/<scope hash>/: each episode has
 * <episode>/playback.json (its play response) and the media file that response names by file
 * name ("file"); covers are kept as covers/<sha256 of the cover url>.
 */
class OfflineLibrary(val directory: File) {
    /** The play response of a complete download, pointing at the local file; null otherwise. */
    fun findPlayback(episode: String): JSONObject? {
        val descriptor = File(File(directory, episode), "playback.json")
        if (!descriptor.isFile) return null
        val playback = runCatching { JSONObject(descriptor.readText()) }.getOrNull() ?: return null
        val media = File(descriptor.parentFile, playback.optString("file").ifEmpty { return null })
        if (!media.isFile) return null
        return playback.put("url", media.toURI().toString()).put("offline", true)
    }

    companion object {
        @JvmStatic
        fun forScope(context: Context, scope: ContentScope): OfflineLibrary =
            OfflineLibrary(File(root(context), sha256(scope.cacheKey()).take(16)))

        fun root(context: Context) = File(context.filesDir, "offline")

        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
