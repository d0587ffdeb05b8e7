/*
 * Builds a row key from the row index and the first card's contentId, so index 2 with contentId a1
 * gives grid_row_2_a1.
 */
package app.tv.ui

object GridRowKeyGenerator : Function2<Int, List<*>, Any> {
    override fun invoke(index: Int, rowItems: List<*>): Any {
        val first = rowItems.firstOrNull() as TvPosterCardModel?
        val firstContentId = if (first != null) first.contentId else null
        val idPart = firstContentId ?: ""
        return "grid_row_${index}_$idPart"
    }
}
