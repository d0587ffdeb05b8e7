/*
 * Reports a null content type for every speed after checking that the index exists.
 */
package app.tv.ui

internal class SpeedNullMapper(
    private val speeds: List<Float>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the lookup still checks the index.
        speeds[index]
        return null
    }
}
