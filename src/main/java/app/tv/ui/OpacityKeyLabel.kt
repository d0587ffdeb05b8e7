/*
 * Maps an opacity value to a stable list key, so 80 becomes "opacity_80".
 */
package app.tv.ui

object OpacityKeyLabel : (Int) -> Any {
    fun opacityLabel(opacity: Int): String {
        return "opacity_" + opacity
    }

    override fun invoke(opacity: Int): Any {
        return opacityLabel(opacity)
    }
}
