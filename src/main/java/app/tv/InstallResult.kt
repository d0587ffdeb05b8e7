package app.tv

/** Outcome of a PackageInstaller session, as TvUpdater.mapInstallStatus reports it. */
sealed class InstallResult {
    object Success : InstallResult()
    object PendingUserAction : InstallResult()
    data class Failed(val message: String) : InstallResult()
    data class Cancelled(val message: String) : InstallResult()
    data class ManualInstall(val message: String) : InstallResult()
}
