/*
 * Writes bytes into a cache file and runs TvUpdater.verifyApk on it with a parsed manifest. The
 * thrown message is the refusal reason, and null means the file passed. The cases show the check
 * order: manifest digest and size parameters, then file size, then the SHA-256 digest, then
 * parsing the archive.
 */
package app.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.security.MessageDigest

/** Update job 3: a downloaded package that fails a check is refused with its reason. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TvUpdaterVerifyTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * 4096 repeatable bytes; sha is the lower-case hex SHA-256 of exactly these bytes.
     */
    private val bytes = ByteArray(4096) { (it * 31).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun reason(content: ByteArray, manifest: JSONObject): String? {
        val file = File(context.cacheDir, "update.apk").apply { writeBytes(content) }
        // The app's own package name and version code 2 are added, so the manifest's package
        // fields always refer to this app.
        val parsed = TvManifest.Companion().fromJson(manifest.put("package_name", context.packageName).put("version_code", 2))
        // runCatching turns a refusal into its message, and exceptionOrNull is null when
        // verification passes.
        return runCatching { TvUpdater(context).verifyApk(file, parsed, false) }.exceptionOrNull()?.message
    }

    @Test
    fun packageChecksRefuseWithTheirReason() {
        // A lambda so each case gets a fresh JSONObject, since put changes the object; the
        // upper-case digest still counts as a match.
        val good = { JSONObject().put("sha256", sha.uppercase()).put("size_bytes", bytes.size) }
        // A digest that is not full length, or a zero size, is refused as a bad manifest before
        // the file is compared.
        assertEquals("更新清单校验参数异常", reason(bytes, good().put("sha256", "abc")))
        assertEquals("更新清单校验参数异常", reason(bytes, good().put("size_bytes", 0)))
        assertEquals("安装包体积校验失败", reason(bytes.copyOf(100), good()))
        // Changing one byte keeps the size but breaks the digest.
        val corrupted = bytes.copyOf().also { it[2000] = (it[2000] + 1).toByte() }
        assertEquals("安装包完整性 SHA-256 校验未通过", reason(corrupted, good()))
        // Size and digest pass; the bytes are no package, so the archive check refuses it.
        assertEquals("无法解析安装包信息", reason(bytes, good()))
    }
}
