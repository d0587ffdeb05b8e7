/*
 * Builds a key from contentId, an underscore and the index, e.g. "s1" at 2 gives "s1_2".
 */
package app.tv.ui

object GridCardKeyFormatter : (Int, TvPosterCardModel) -> Any {
    private fun formatEpisodeKey(i: Int, c: TvPosterCardModel): String = c.contentId + "_" + i

    override fun invoke(p1: Int, p2: TvPosterCardModel): Any {
        return formatEpisodeKey(i = p1, c = p2)
    }
}
