/*
 * Clears the cache factory's prefix, then, when asked, removes the on-disk cached media for one
 * URI.
 */
package app.tv.ui

import android.content.Context
import android.net.Uri
import app.anime.CacheDataSource
import app.anime.VideoCache

/**
 * 清理数据源缓存，并按需移除该 URI 的磁盘媒体缓存。
 */
internal class CacheSourceAction(
    private val factory: CacheDataSource.CacheDataSourceFactory,
    private val removeCache: Boolean,
    private val context: Context,
    private val uri: Uri,
) : () -> Unit {
    override fun invoke() {
        // The prefix is cleared on every call, whether or not removeCache is set.
        factory.clearPrefix()
        // Disk removal needs a Context, which is why one is captured here.
        if (removeCache) {
            VideoCache.INSTANCE.removeCachedUri(context, uri)
        }
    }
}
