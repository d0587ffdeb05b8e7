/*
 * Removes the cache entry for the URI parsed from the string, and ignores any failure.
 */
package app.tv.ui

import android.content.Context
import android.net.Uri
import app.anime.VideoCache

suspend fun removeUriCache(applicationContext: Context, errorMessage: String) {
    runCatching { VideoCache.INSTANCE.removeCachedUri(applicationContext, Uri.parse(errorMessage)) }
}
