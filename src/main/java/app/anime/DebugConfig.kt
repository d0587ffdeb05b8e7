package app.anime

import java.net.URL

/** Which service addresses the transport accepts: only HTTPS ones. */
object DebugConfig {
    fun isSecureUrl(url: URL): Boolean = url.protocol.equals("https", ignoreCase = true)
}
