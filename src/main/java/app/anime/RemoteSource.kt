/*
 * One fetch call from URL, secret, timestamp, nonce and attempt count.
 */
package app.anime

import org.json.JSONObject

/**
 * What the player overlays read from the service: danmaku pages of a minute window and comment
 * pages (AnimeRepository). Kotlin, because its members suspend.
 */
interface RemoteSource {
    suspend fun fetch(url: String, apiSecret: String, timestamp: Long, nonce: Long, attempt: Int): Any? =
        throw UnsupportedOperationException("fetch")

    suspend fun fetchDanmakuNeighboringPages(titleId: String, episodeId: String, fromMs: Long, toMs: Long, siblingPageNumber: Int): DanmakuPage

    suspend fun fetchComments(titleId: String, page: Int, sort: String, parentId: String, episodeId: String): JSONObject
}
