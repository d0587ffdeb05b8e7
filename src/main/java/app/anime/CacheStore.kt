package app.anime

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File

/**
 * Persists the private relay state RelayCache last adopted (its signed envelope, version and token)
 * in the no-backup directory. The envelope is verified again when restored, so a read only hands
 * it back; the check time of a read state is the time the file was written. A missing or unreadable
 * file reads as null, and a failed write returns false.
 */
class CacheStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "private-relay-cache-v1.json"))

    fun read(): PrivateRelayCacheState? = synchronized(LOCK) {
        runCatching {
            val value = JSONObject(String(file.readFully(), Charsets.UTF_8))
            PrivateRelayCacheState(
                value.getString("envelope"),
                value.getLong("version"),
                value.getString("token"),
                file.baseFile.lastModified() / 1000,
            )
        }.getOrNull()
    }

    fun write(state: PrivateRelayCacheState): Boolean = synchronized(LOCK) {
        val bytes = JSONObject()
            .put("envelope", state.envelope)
            .put("version", state.version)
            .put("token", state.token)
            .toString().toByteArray(Charsets.UTF_8)
        val stream = runCatching { file.startWrite() }.getOrElse { return false }
        try {
            stream.write(bytes)
            file.finishWrite(stream)
            true
        } catch (e: Exception) {
            file.failWrite(stream)
            false
        }
    }

    private companion object {
        val LOCK = Any()
    }
}
