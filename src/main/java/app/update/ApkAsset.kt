package app.update

/** The download page the server named in its last client_update_required (426) reply. */
object ApkAsset {
    @Volatile
    var updateUrl: String = ""
        private set

    fun report(url: String) {
        updateUrl = url.trim()
    }
}
