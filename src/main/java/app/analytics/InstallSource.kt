package app.analytics

import android.content.Context
import android.os.Build

/** The package that installed this app, as the analytics payloads report it; "unknown" if none. */
object InstallSource {
    fun of(context: Context): String = runCatching {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(context.packageName)
        }
    }.getOrNull()?.ifBlank { null } ?: "unknown"
}
