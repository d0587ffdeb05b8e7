/*
 * Downloads, verifies and installs an update package for the running app on a TV. downloadApk
 * fetches the manifest's URL over HTTPS, following redirects by hand, into a temp file. It checks
 * the file with verifyApk (size, SHA-256, package name, version, non-debuggable, and a signer
 * equal to the running app's) and renames it to "<sha256>.apk" in private storage. The verified
 * file is installed in one of two ways. installApk commits a PackageInstaller session whose
 * outcome arrives as a broadcast and is mapped by mapInstallStatus. Otherwise createInstallIntents
 * builds an ordered intent list, which tryInstallWith launches after granting read access. The
 * companion holds the stateless helpers both paths share.
 */
package app.tv

import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import app.anime.RelayDiagnostics
import app.anime.ResourceFetcher
import app.session.ClientRuntimeConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.net.Proxy
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Package names in preference order; pickInstallerPackage tries these first, in this order, before
 * falling back to name matching.
 */
private val INSTALLER_PACKAGES = listOf(
    "com.android.packageinstaller",
    "com.google.android.packageinstaller",
    "com.miui.packageinstaller",
    "com.android.tv.settings"
)

/**
 * Has no field besides the Context. Every method reads its package name, package manager and
 * directories from it, so nothing is carried between calls.
 */
class TvUpdater(
    private val context: Context
) {
    // Returns the verified package file. onProgress receives (bytes so far, expected total, bytes
    // per second). onRetry is called just before each verifyApk run, for a cached file and for a
    // fresh download alike. Any failed check throws IllegalStateException.
    suspend fun downloadApk(
        manifest: TvManifest,
        allowRangeResume: Boolean,
        onProgress: (Long, Long, Long) -> Unit,
        onRetry: () -> Unit
    ): File = withContext(Dispatchers.IO) {
        // The manifest URL is checked up front, and each hop is checked again inside the loop.
        if (!UpdateEvaluator.INSTANCE.isValidHttpsUrl(manifest.downloadUrl)) {
            throw IllegalStateException("下载地址不安全")
        }

        val outputDir = getUpdatesDirectory()
        // Removes .part leftovers and any .apk not named after the current hash. This runs in the
        // private directory and also in the external cache copy used for legacy installs.
        cleanupOldFiles(outputDir, manifest.sha256)
        val cacheDir = getCacheDirectory()
        if (cacheDir != null) {
            cleanupOldFiles(cacheDir, manifest.sha256)
        }

        // Naming the file by its hash lets an earlier verified download for the same manifest be
        // reused without fetching it again.
        val outputFile = File(outputDir, "${manifest.sha256}.apk")
        if (outputFile.isFile) {
            // Any verification failure of the cached file becomes false here. A stale or corrupt
            // file is then deleted and downloaded again, instead of failing the whole call.
            val valid = runCatching {
                onRetry()
                verifyApk(outputFile, manifest, allowRangeResume)
                true
            }.getOrDefault(false)
            if (valid) {
                // Reports the full size as done with speed 0, since nothing was transferred.
                onProgress(manifest.sizeBytes, manifest.sizeBytes, 0L)
                return@withContext outputFile
            }
            outputFile.delete()
        }

        // Example: a 100 MiB package needs at least 132 MiB free; see checkStorageSpace.
        checkStorageSpace(outputDir.usableSpace, manifest.sizeBytes)

        // The temp file sits in the same directory as the final file, so the later renameTo stays
        // on one filesystem. Its .part suffix lets cleanupOldFiles remove it if the process dies
        // mid-download.
        val temp = File.createTempFile("tv-update-", ".part", outputDir)
        val builder = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
        // When the runtime config has non-blank discovery names,
        // the cached discovery DNS (as in MainClientFactory) is passed to the builder; otherwise the client is
        // built without it.
        if (ClientRuntimeConfig.resolveConfig().discoveryNames.isNotBlank()) {
            builder.dns(ResourceFetcher.companion.imageCache)
        }
        val client = builder
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.MINUTES)
            .build()
        // redirectCount counts hops already followed. A redirect seen when it is already 5 throws,
        // so at most five redirects are followed and the sixth is refused.
        try {
            var requestUrl = manifest.downloadUrl
            var redirectCount = 0
            // Redirects are followed by hand so every hop is checked before it is requested.
            while (redirectCount < 6) {
                // Cancellation is checked before each hop, so a cancelled caller never starts a
                // new request.
                coroutineContext.ensureActive()
                if (!UpdateEvaluator.INSTANCE.isValidHttpsUrl(requestUrl)) {
                    throw IllegalStateException("跳转下载地址不安全")
                }
                // use closes the response on every path, including the return from inside the
                // block.
                RelayDiagnostics.execute(client, Request.Builder().url(requestUrl).build(), "update").use { response ->
                    if (response.code !in listOf(301, 302, 303, 307, 308)) {
                        // The listed values are the HTTP redirect codes. Anything else is treated
                        // as the final answer and must be exactly 200.
                        if (response.code != 200) {
                            throw IllegalStateException("安装包下载服务返回异常状态（${response.code}）")
                        }
                        val body = response.body ?: throw IllegalStateException("安装包内容为空")
                        val responseLength = body.contentLength()
                        // A negative contentLength() skips this early check; the byte cap in the
                        // read loop still bounds the body to the manifest size.
                        if (responseLength >= 0L && body.contentLength() != manifest.sizeBytes) {
                            throw IllegalStateException("安装包体积与清单不一致")
                        }
                        body.byteStream().use { input ->
                            temp.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                // lastTime and lastBytes mark the previous progress report, so
                                // speed covers only the interval since then, not the whole
                                // download.
                                var downloaded = 0L
                                var lastTime = System.nanoTime()
                                var lastBytes = 0L
                                while (true) {
                                    coroutineContext.ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    downloaded += read
                                    // Stops as soon as the stream passes the declared size, so an
                                    // oversized body is never fully written to disk.
                                    if (downloaded > manifest.sizeBytes) {
                                        throw IllegalStateException("下载字节超出清单大小限制")
                                    }
                                    output.write(buffer, 0, read)
                                    val now = System.nanoTime()
                                    val elapsed = now - lastTime
                                    // Progress is reported at most every 250 ms, plus once when
                                    // the last byte arrives. Example: 2,000,000 bytes over
                                    // 500,000,000 ns gives 2,000,000 × 1e9 / 5e8 = 4,000,000 bytes
                                    // per second. An elapsed time of 0 reports speed 0.
                                    if (elapsed >= 250_000_000L || downloaded == manifest.sizeBytes) {
                                        val speed = if (elapsed > 0L) {
                                            ((downloaded - lastBytes) * 1_000_000_000L) / elapsed
                                        } else {
                                            0L
                                        }
                                        onProgress(downloaded, manifest.sizeBytes, speed)
                                        lastTime = now
                                        lastBytes = downloaded
                                    }
                                }
                            }
                        }
                        // onRetry is signalled before verification, the same as for the cached
                        // file.
                        onRetry()
                        verifyApk(temp, manifest, allowRangeResume)
                        // Checked after the slow hash and parse, so a cancelled download never
                        // replaces the output file.
                        coroutineContext.ensureActive()
                        // Any older file at the final name is removed before the temp file is
                        // moved into place.
                        if (outputFile.exists()) {
                            outputFile.delete()
                        }
                        // renameTo reports failure by returning false rather than throwing, so
                        // that case is turned into an exception here.
                        if (!temp.renameTo(outputFile)) {
                            throw IllegalStateException("保存校验后的安装包失败")
                        }
                        return@withContext outputFile
                    }
                    if (redirectCount >= 5) {
                        throw IllegalStateException("下载跳转次数过多")
                    }
                    // A redirect must carry a Location header; without one the download aborts
                    // rather than retrying the same URL.
                    val location = response.header("Location")
                        ?: throw IllegalStateException("下载重定向地址缺失")
                    // Resolving against the current hop lets relative Location values work. The
                    // result is validated as HTTPS at the top of the next iteration.
                    requestUrl = URI(requestUrl).resolve(location).toString()
                }
                redirectCount++
            }
            throw IllegalStateException("下载重定向失败")
        } finally {
            // Runs on success, failure and cancellation alike, so a partial download never
            // survives. After a successful rename, temp no longer exists and nothing is deleted.
            if (temp.exists()) {
                temp.delete()
            }
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }

    // Streams the file into a PackageInstaller session for this app's own package, commits it and
    // returns the session id without waiting for the outcome. The outcome arrives as a broadcast
    // with action sessionAction. mapInstallStatus turns such status codes into InstallResult
    // values.
    suspend fun installApk(file: File, sessionAction: String): Int = withContext(Dispatchers.IO) {
        if (!file.isFile || file.length() <= 0L) {
            throw IllegalStateException("安装包文件不存在或为空")
        }
        val size = file.length()
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setSize(size)
        params.setAppPackageName(context.packageName)
        // From here the session exists in the system, so any failure before commit must abandon
        // it.
        val sessionId = packageInstaller.createSession(params)
        var committed = false
        try {
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite("tv_update.apk", 0L, size).use { output ->
                    file.inputStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }
                    // flush and fsync push the written bytes to storage before the session is
                    // committed.
                    output.flush()
                    session.fsync(output)
                }
                coroutineContext.ensureActive()
                // The broadcast is limited to this app's package and carries the session id, so
                // the receiver can tell which session reported.
                val callbackIntent = Intent(sessionAction)
                    .setPackage(context.packageName)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                // Using the session id as the request code gives each session its own
                // PendingIntent, rather than updating the extras of an earlier one.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    callbackIntent,
                    getPendingIntentFlags(Build.VERSION.SDK_INT)
                )
                session.commit(pendingIntent.intentSender)
                // Set right after commit, so a later exception does not abandon a session the
                // system already owns.
                committed = true
            }
            sessionId
        } catch (exception: Throwable) {
            // Errors from abandoning are swallowed, so the original exception, cancellation
            // included, is the one rethrown.
            if (!committed) {
                runCatching { packageInstaller.abandonSession(sessionId) }
            }
            throw exception
        }
    }

    // Builds the ordered intent list for installing through an external installer activity. Below
    // Android 7 it uses a file Uri to a staged, world-readable copy. From Android 7 on, file Uris
    // cannot be handed to other apps, so a FileProvider content Uri is used instead.
    fun createInstallIntents(file: File): List<Intent> {
        val sdk = Build.VERSION.SDK_INT
        if (sdk < Build.VERSION_CODES.N) {
            val stagedFile = stageApkForInstall(file)
            val fileUri = Uri.fromFile(stagedFile)
            return buildInstallerIntents(sdk).map { spec ->
                buildInstallIntent(spec, fileUri)
            }
        }

        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws. tryInstallWith turns that exception into an empty list.
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )

        val systemInstallIntent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(apkUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val viewInstallIntent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(apkUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // The two probe intents only find which system apps handle each action. The chosen
        // packages become explicit targets in buildInstallerIntents; null means no system handler
        // was found.
        val systemInstaller = pickInstallerPackage(
            queryInstallerCandidates(systemInstallIntent),
            context.packageName
        )
        val viewInstaller = pickInstallerPackage(
            queryInstallerCandidates(viewInstallIntent),
            context.packageName
        )

        return buildInstallerIntents(sdk, systemInstaller, viewInstaller).map { spec ->
            buildInstallIntent(spec, apkUri)
        }
    }

    // Tries each intent in order, granting read access to every possible handler first, and stops
    // at the first one launcher reports as started. An error while building the list yields false
    // without ever calling launcher.
    fun tryInstallWith(file: File, launcher: (Intent) -> Boolean): Boolean {
        val intents = runCatching { createInstallIntents(file) }.getOrDefault(emptyList())
        for (intent in intents) {
            grantUriReadPermissions(intent)
            if (launcher(intent)) {
                return true
            }
        }
        return false
    }

    // Installs through a PackageInstaller session; when the device refuses sessions, tells the user
    // with fallbackSystemMessage and hands the file to the system installer through
    // installApkLauncher instead. True when an install was started; isInstalling follows that.
    suspend fun installPackageFileWithDefaults(
        installApkLauncher: (Any?) -> Unit,
        isInstalling: MutableState<Boolean>,
        outputPath: String,
        fallbackSystemMessage: String,
    ): Boolean {
        val file = File(outputPath)
        isInstalling.value = true
        val started = try {
            installApk(file, getInstallResultAction(context.packageName))
            true
        } catch (e: CancellationException) {
            isInstalling.value = false
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                Toast.makeText(context, fallbackSystemMessage, Toast.LENGTH_LONG).show()
                tryInstallWith(file) { intent -> runCatching { installApkLauncher(intent) }.isSuccess }
            }
        }
        isInstalling.value = started
        return started
    }

    // Before Android 8 there is no per-app install permission, so the answer is always true there.
    fun canRequestPackageInstalls(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()
    }

    fun getInstallerList() = InstallUtils.getInstallSettingsIntents(context)

    // Turns a spec into a concrete Intent. A null mimeType sets only the data, leaving the type
    // empty. A blank target package is ignored, so the system picks the handler.
    private fun buildInstallIntent(spec: LegacyInstallIntentSpec, apkUri: Uri): Intent {
        val intent = Intent(spec.action)
        spec.mimeType?.let { mimeType ->
            intent.setDataAndType(apkUri, mimeType)
        } ?: intent.setData(apkUri)

        spec.targetPackage?.takeIf { it.isNotBlank() }?.let(intent::setPackage)
        intent.addFlags(spec.flags)

        // ClipData carries the same Uri, so the read-grant flag also covers it when the activity
        // is started.
        if (spec.includeClipData) {
            intent.clipData = ClipData.newRawUri(spec.clipLabel ?: "apk", apkUri)
        }
        if (spec.includeNotUnknownSourceExtra) {
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        }
        // Names this app as the installer source; only the pre-Android 7 ACTION_INSTALL_PACKAGE
        // spec asks for it.
        if (spec.includeInstallerPackageExtra) {
            intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.packageName)
        }
        return intent
    }

    // Gives a legacy installer a file it can read through a file Uri. The preferred path copies
    // the file into the external cache directory and marks the copy readable by all users. An
    // existing copy with the same name and length is reused without copying.
    private fun stageApkForInstall(file: File): File {
        val cacheDir = getCacheDirectory()
        if (cacheDir != null) {
            val staged = runCatching {
                val target = File(cacheDir, file.name)
                if (!target.isFile || target.length() != file.length()) {
                    file.inputStream().use { input ->
                        target.outputStream().use { output -> input.copyTo(output, 64 * 1024) }
                    }
                }
                target.setReadable(true, false)
                target
            }.getOrNull()
            // If copying threw or left no file, control falls through to use the private file
            // itself.
            if (staged != null && staged.isFile) {
                return staged
            }
        }
        // The fallback opens the private path to other apps. Directories get the all-users execute
        // bit so they can be traversed, and the file and its parent get the all-users read bit.
        // Failures are ignored and the original file is returned anyway.
        runCatching {
            context.filesDir?.setExecutable(true, false)
            file.parentFile?.setExecutable(true, false)
            file.parentFile?.setReadable(true, false)
            file.setReadable(true, false)
        }
        return file
    }

    private fun queryActivities(
        packageManager: PackageManager,
        intent: Intent
    ): List<ResolveInfo> {
        // API 33 added the ResolveInfoFlags overload; older levels use the int overload.
        // MATCH_DEFAULT_ONLY keeps only activities that can answer an implicit startActivity.
        return if (Build.VERSION.SDK_INT >= 33) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
        }
    }

    // A failing query yields an empty list, which makes pickInstallerPackage return null.
    private fun queryInstallerCandidates(intent: Intent): List<InstallerCandidate> {
        val packageManager = context.packageManager
        val activities = runCatching { queryActivities(packageManager, intent) }
            .getOrDefault(emptyList())
        return activities.mapNotNull { entry ->
            val packageName = entry.activityInfo?.packageName?.trim().orEmpty()
            if (packageName.isNotEmpty()) {
                // Updated system apps count as system too, so an installer that received an update
                // is still accepted.
                val flags = entry.activityInfo?.applicationInfo?.flags ?: 0
                InstallerCandidate(
                    packageName,
                    flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                )
            } else {
                null
            }
        }
    }

    // Grants read access on the intent's content Uri to the explicit target package and to every
    // activity that resolves the intent, since the launch may reach any of them. Intents without
    // data, or with a non-content Uri, are left untouched.
    fun grantUriReadPermissions(intent: Intent) {
        val apkUri = intent.data ?: return
        if (!"content".equals(apkUri.scheme, ignoreCase = true)) return
        // A linked set drops duplicates while keeping the explicit target first.
        val targets = linkedSetOf<String>()
        intent.`package`
            ?.takeIf { it.isNotBlank() }
            ?.let(targets::add)
        runCatching { queryActivities(context.packageManager, intent) }
            .getOrDefault(emptyList())
            .mapNotNull { it.activityInfo?.packageName }
            .filter { it.isNotBlank() }
            .forEach(targets::add)
        for (targetPackage in targets) {
            // Each grant is attempted on its own, so one failing package does not stop the rest.
            runCatching {
                context.grantUriPermission(
                    targetPackage,
                    apkUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
    }

    // Throws IllegalStateException at the first failed check and returns normally only when every
    // check passes. The checks run in this order: manifest fields, file size, SHA-256 of the whole
    // file, then the parsed archive's package name, version, debuggable flag and signer.
    fun verifyApk(file: File, manifest: TvManifest, allowRangeResume: Boolean) {
        // The manifest must carry a lowercase SHA-256 and a size between 1 byte and 512 MiB.
        if (
            !Regex("^[a-f0-9]{64}$").matches(manifest.sha256) ||
            manifest.sizeBytes !in 1L..536_870_912L
        ) {
            throw IllegalStateException("更新清单校验参数异常")
        }
        // Size is compared before hashing, so a file of the wrong size is rejected without being
        // read.
        if (!file.isFile || file.length() != manifest.sizeBytes) {
            throw IllegalStateException("安装包体积校验失败")
        }

        val actualSha = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                actualSha.update(buffer, 0, read)
            }
        }
        // Masking with 0xff keeps each byte to two digits: byte -1 becomes "ff" rather than
        // "ffffffff". The output is lowercase, the same format the regex above requires of the
        // manifest.
        val actualHex = actualSha.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        if (!actualHex.equals(manifest.sha256, ignoreCase = true)) {
            throw IllegalStateException("安装包完整性 SHA-256 校验未通过")
        }

        // Android 9 added longVersionCode; before that only the int versionCode exists.
        @Suppress("DEPRECATION")
        fun PackageInfo.versionCodeValue(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            versionCode.toLong()
        }

        // Returns the lowercase hex SHA-256 of the single signing certificate. On Android 9 and
        // later with signingInfo present, multiple signers are refused and exactly one content
        // signer is required. Otherwise the legacy signatures array must hold exactly one entry,
        // or missingMessage is thrown.
        fun signatureSha256(info: PackageInfo, missingMessage: String): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = info.signingInfo
                if (signingInfo != null) {
                    if (signingInfo.hasMultipleSigners()) {
                        throw IllegalStateException("拒绝多签名证书安装包")
                    }
                    val signatures = signingInfo.apkContentsSigners
                    if (signatures == null || signatures.size != 1) {
                        throw IllegalStateException(missingMessage)
                    }
                    return sha256(signatures[0].toByteArray())
                }
            }
            @Suppress("DEPRECATION")
            val legacySignatures = info.signatures
            if (legacySignatures == null || legacySignatures.size != 1) {
                throw IllegalStateException(missingMessage)
            }
            return sha256(legacySignatures[0].toByteArray())
        }

        // The archive is parsed only after the hash matched, so the parser only ever sees the
        // exact bytes the manifest names.
        val archive = getArchivePackageInfo(file.path)
        val archiveVersionCode = archive.versionCodeValue()
        if (archive.packageName != context.packageName) {
            throw IllegalStateException("安装包标识与当前应用不匹配")
        }
        // A blank manifest package name skips this check; the archive's own name was already
        // compared above.
        if (manifest.packageName.isNotBlank() && manifest.packageName != context.packageName) {
            throw IllegalStateException("更新清单包名与当前应用不匹配")
        }
        // The version must equal the manifest's exactly. A minVersionCode of 0 or less disables
        // the lower bound.
        if (archiveVersionCode != manifest.versionCode) {
            throw IllegalStateException("安装包版本号与清单不匹配")
        }
        if (manifest.minVersionCode > 0L && archiveVersionCode < manifest.minVersionCode) {
            throw IllegalStateException("安装包版本低于最低要求")
        }
        val archiveAppInfo = archive.applicationInfo
            ?: throw IllegalStateException("安装包缺少应用元数据")
        // Any archive built as debuggable is refused, whatever its signer.
        if (archiveAppInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            throw IllegalStateException("正式渠道拒绝调试签名安装包")
        }

        // Both fingerprints come from the same helper, so they can be compared as plain strings.
        val archiveSignatureSha = signatureSha256(archive, "安装包缺少唯一签名证书")
        val selfSignatureSha = signatureSha256(
            getSelfPackageInfo(),
            "无法读取当前应用唯一签名证书"
        )
        // When the manifest pins a certificate fingerprint, three checks apply: the archive must
        // match it, the archive must match the running app, and the running app must match it too.
        // Without a pin, only the archive-to-app match applies.
        if (manifest.apkCertSha256.isNotBlank() && !archiveSignatureSha.equals(manifest.apkCertSha256, ignoreCase = true)) {
            throw IllegalStateException("安装包签名证书指纹校验未通过")
        }
        if (selfSignatureSha.isEmpty() || archiveSignatureSha != selfSignatureSha) {
            throw IllegalStateException("安装包签名与当前官方版本不一致")
        }
        if (manifest.apkCertSha256.isNotBlank() && !selfSignatureSha.equals(manifest.apkCertSha256, ignoreCase = true)) {
            throw IllegalStateException("当前应用签名与更新清单指纹不一致")
        }
    }

    // Private app storage, created on demand; a failing mkdirs is not reported here.
    private fun getUpdatesDirectory(): File {
        val directory = File(context.filesDir, "tv-updates")
        directory.mkdirs()
        return directory
    }

    // Null when no external cache is available, in which case cleanup and legacy staging skip it.
    private fun getCacheDirectory(): File? {
        val externalCache = context.externalCacheDir ?: return null
        val directory = File(externalCache, "tv-updates")
        directory.mkdirs()
        return directory
    }

    // On Android 9 and later the archive is first parsed with GET_SIGNING_CERTIFICATES. If that
    // gives no signingInfo, it is parsed again with GET_SIGNATURES, and a null result there
    // throws.
    @Suppress("DEPRECATION")
    private fun getArchivePackageInfo(path: String): PackageInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = context.packageManager.getPackageArchiveInfo(
                path,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            if (archive?.signingInfo != null) {
                return archive
            }
        }

        val archive = context.packageManager.getPackageArchiveInfo(
            path,
            PackageManager.GET_SIGNATURES
        )
        return archive ?: throw IllegalStateException("无法解析安装包信息")
    }

    // Same fallback as getArchivePackageInfo, but for the installed app; getPackageInfo throws if
    // the package is not found.
    @Suppress("DEPRECATION")
    private fun getSelfPackageInfo(): PackageInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val current = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            if (current.signingInfo != null) {
                return current
            }
        }

        return context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES
        )
    }

    companion object {
        internal fun getInstallerPackages(): List<String> = INSTALLER_PACKAGES

        /**
         * Produces a lowercase hex digest, the same format verifyApk produces for the file.
         */
        private fun sha256(data: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(data)
            return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }

        /**
         * Example: package "a.b" gives "a.b.action.TV_APK_INSTALL_RESULT", usable as the
         * sessionAction passed to installApk.
         */
        fun getInstallResultAction(packageName: String): String {
            return "$packageName.action.TV_APK_INSTALL_RESULT"
        }

        /**
         * From Android 12 a PendingIntent must declare its mutability. It is mutable here because
         * the package installer adds its status extras to the broadcast before sending it.
         */
        fun getPendingIntentFlags(sdkInt: Int): Int {
            return if (sdkInt >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        }

        /**
         * Reads the nested Intent extra, such as the confirmation activity the installer supplies
         * with STATUS_PENDING_USER_ACTION. API 33 and later use the typed overload.
         */
        internal fun getInstallIntentExtra(intent: Intent) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }

        /**
         * Requires a 32 MiB margin over the package size. Example: 100 MiB needs at least 132 MiB
         * available; a required size of 0 or less always passes.
         */
        internal fun checkStorageSpace(availableBytes: Long, requiredBytes: Long) {
            if (requiredBytes <= 0L || availableBytes >= requiredBytes + 32L * 1024L * 1024L) {
                return
            }
            throw IllegalStateException("电视存储空间不足，请清理空间后重试")
        }

        /**
         * Success and pending user action map straight through. Conflict, storage and invalid
         * become Failed, and aborted becomes Cancelled. Blocked, incompatible and timeout ask for
         * a manual install. Any other status is also ManualInstall, using the storage wording when
         * message contains STORAGE in any letter case.
         */
        internal fun mapInstallStatus(status: Int, message: String): InstallResult {
            return when (status) {
                PackageInstaller.STATUS_SUCCESS -> InstallResult.Success
                PackageInstaller.STATUS_PENDING_USER_ACTION -> InstallResult.PendingUserAction
                PackageInstaller.STATUS_FAILURE_CONFLICT -> {
                    InstallResult.Failed("安装包签名或版本与当前应用冲突，请先卸载旧版或使用手机扫码安装")
                }
                PackageInstaller.STATUS_FAILURE_STORAGE -> {
                    InstallResult.Failed("电视存储空间不足，无法完成安装，请清理空间后重试")
                }
                PackageInstaller.STATUS_FAILURE_INVALID -> {
                    InstallResult.Failed("安装包解析失败或文件异常，请点击重新下载")
                }
                PackageInstaller.STATUS_FAILURE_ABORTED -> {
                    InstallResult.Cancelled("已取消安装，可点击再次拉起或退出应用")
                }
                PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                    InstallResult.ManualInstall("电视系统拦截了应用安装，请开启未知来源安装权限或使用右侧二维码通过 U 盘安装")
                }
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                    InstallResult.ManualInstall("当前安装包与电视系统不兼容，请使用右侧二维码下载通用版并通过 U 盘安装")
                }
                PackageInstaller.STATUS_FAILURE_TIMEOUT -> {
                    InstallResult.ManualInstall("系统安装器响应超时，请点击重试或使用右侧二维码通过 U 盘安装")
                }
                else -> {
                    val detail = message.trim()
                    val userMessage = if (detail.contains("STORAGE", ignoreCase = true)) {
                        "电视存储空间不足，无法完成安装，请清理空间后重试"
                    } else {
                        "系统安装器未能完成安装，请重试、改用传统方式安装或使用右侧二维码通过 U 盘安装"
                    }
                    InstallResult.ManualInstall(userMessage)
                }
            }
        }

        /**
         * Picks an explicit installer among system apps other than this one. It takes the
         * INSTALLER_PACKAGES entries in list order, then the first name containing
         * "packageinstaller", then the first containing "installer", then the last remaining
         * candidate; null when none qualify. Example: among system apps a.installerkit and
         * a.store, a.installerkit wins by the third rule.
         */
        fun pickInstallerPackage(
            candidates: List<InstallerCandidate>,
            selfPackageName: String
        ): String? {
            // ifEmpty with return leaves the whole function with null before any preference is
            // tried.
            val filtered = candidates
                .filter { it.isSystemApp && it.packageName.isNotBlank() && it.packageName != selfPackageName }
                .distinctBy { it.packageName }
                .ifEmpty { return null }
            INSTALLER_PACKAGES.forEach { preferred ->
                filtered.firstOrNull { it.packageName.equals(preferred, ignoreCase = true) }?.let {
                    return it.packageName
                }
            }
            filtered.firstOrNull { it.packageName.contains("packageinstaller", ignoreCase = true) }
                ?.let { return it.packageName }
            filtered.firstOrNull { it.packageName.contains("installer", ignoreCase = true) }
                ?.let { return it.packageName }
            return filtered.lastOrNull()?.packageName
        }

        /**
         * Returns specs in the order they should be tried. Below Android 7 there are two, both
         * starting a new task: a plain ACTION_VIEW, then an ACTION_INSTALL_PACKAGE marked as not
         * from an unknown source and naming this app as installer. From Android 7 there are up to
         * four: a grant-only ACTION_VIEW, an ACTION_VIEW aimed at viewInstaller when given, an
         * untargeted ACTION_VIEW with ClipData in a new task, and a typeless
         * ACTION_INSTALL_PACKAGE last.
         */
        internal fun buildInstallerIntents(
            sdkInt: Int,
            systemInstaller: String? = null,
            viewInstaller: String? = null
        ): List<LegacyInstallIntentSpec> {
            val intents = mutableListOf<LegacyInstallIntentSpec>()
            if (sdkInt < Build.VERSION_CODES.N) {
                intents += LegacyInstallIntentSpec(
                    Intent.ACTION_VIEW,
                    "application/vnd.android.package-archive",
                    null,
                    Intent.FLAG_ACTIVITY_NEW_TASK,
                    false,
                    null,
                    false,
                    false
                )
                intents += LegacyInstallIntentSpec(
                    Intent.ACTION_INSTALL_PACKAGE,
                    "application/vnd.android.package-archive",
                    null,
                    Intent.FLAG_ACTIVITY_NEW_TASK,
                    false,
                    null,
                    true,
                    true
                )
            } else {
                intents += LegacyInstallIntentSpec(
                    Intent.ACTION_VIEW,
                    "application/vnd.android.package-archive",
                    null,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    false,
                    null,
                    false,
                    false
                )
                // A blank or whitespace-only package name adds no targeted spec.
                viewInstaller?.trim()?.takeIf { it.isNotEmpty() }?.let { packageName ->
                    intents += LegacyInstallIntentSpec(
                        Intent.ACTION_VIEW,
                        "application/vnd.android.package-archive",
                        packageName,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                        true,
                        "apk",
                        false,
                        false
                    )
                }
                intents += LegacyInstallIntentSpec(
                    Intent.ACTION_VIEW,
                    "application/vnd.android.package-archive",
                    null,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
                    true,
                    "apk",
                    false,
                    false
                )
                intents += LegacyInstallIntentSpec(
                    Intent.ACTION_INSTALL_PACKAGE,
                    null,
                    null,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    false,
                    null,
                    false,
                    false
                )
            }
            return intents.toList()
        }

        /**
         * Deletes every .part file and every .apk whose name differs, ignoring case, from
         * "<sha256>.apk". A blank sha256 removes all .apk files. Subdirectories and other files
         * are kept, and delete failures are ignored.
         */
        internal fun cleanupOldFiles(outputDir: File, sha256: String) {
            if (!outputDir.isDirectory) return
            val current = sha256.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }
            val currentApk = current?.plus(".apk")

            // listFiles returns null when the directory cannot be read, which skips cleanup
            // entirely.
            outputDir.listFiles()?.forEach { file ->
                if (!file.isFile) return@forEach

                val name = file.name.lowercase(Locale.ROOT)
                val obsoletePart = name.endsWith(".part")
                val obsoleteApk = name.endsWith(".apk") && (currentApk == null || name != currentApk)
                if (obsoletePart || obsoleteApk) {
                    runCatching {
                        file.delete()
                    }
                }
            }
        }
    }
}
