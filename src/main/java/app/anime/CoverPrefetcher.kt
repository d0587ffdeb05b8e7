package app.anime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Warms the image loader with the covers of cards about to be shown: the first 12 cards whose cover
 * is not fresh in memory are loaded in the background; failures are ignored.
 */
class CoverPrefetcher(private val loader: ImageLoader) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun prefetch(items: List<*>) {
        items.filterIsInstance<AnimeCard>().map { it.cover }
            .filter { it.isNotBlank() && loader.getCachedCover(it) == null }
            .distinct().take(12)
            .forEach { url -> scope.launch { runCatching { loader.loadCover(url) } } }
    }
}
