/*
 * Feeds an index and its speed to keyFactory to produce that item's key.
 */
package app.tv.ui

internal class SpeedIndexMapper(
    private val keyFactory: (Int, Float) -> Any,
    private val speeds: List<Float>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFactory(index, speeds[index])
}
