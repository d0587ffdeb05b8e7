/*
 * Derives a list key from the font's enum name, so a constant named X gives "font_X".
 */
package app.tv.ui

import app.tv.DanmakuFont

object FontKeyLabel : (DanmakuFont) -> Any {
    fun fontLabel(font: DanmakuFont): String {
        return "font_" + font.name
    }

    override fun invoke(font: DanmakuFont): Any {
        return fontLabel(font)
    }
}
