/*
 * Derives a list key from the font's enum name, so a constant named X gives "font_X".
 */
package app.tv.ui

import app.tv.DanmakuSize

object FontKeyLabel : (DanmakuSize) -> Any {
    fun fontLabel(font: DanmakuSize): String {
        return "font_" + font.name
    }

    override fun invoke(font: DanmakuSize): Any {
        return fontLabel(font)
    }
}
