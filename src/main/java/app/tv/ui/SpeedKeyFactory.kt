/*
 * Keys a speed as "speed_", the value and the index, so 1.5 at index 3 gives "speed_1.5_3".
 */
package app.tv.ui

internal object SpeedKeyFactory : (Int, Float) -> Any {
    override fun invoke(
        index: Int,
        item: Float,
    ): Any = "speed_${item}_$index"
}
