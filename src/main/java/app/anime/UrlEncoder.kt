package app.anime

/**
 * Makes an image URL safe to request: trims it and percent-encodes (as UTF-8) every character that
 * may not stand in a URL, such as spaces and non-ASCII letters in a file name. Reserved characters
 * and escapes already present are kept, so an encoded URL comes back unchanged.
 */
object UrlEncoder {
    private const val ALLOWED = "-._~:/?#[]@!$&'()*+,;=%"

    fun encode(url: String): String {
        val out = StringBuilder()
        for (byte in url.trim().toByteArray(Charsets.UTF_8)) {
            val c = byte.toInt() and 0xff
            if (c < 0x80 && (c.toChar().isLetterOrDigit() || ALLOWED.indexOf(c.toChar()) >= 0)) {
                out.append(c.toChar())
            } else {
                out.append('%').append("%02X".format(c))
            }
        }
        return out.toString()
    }
}
