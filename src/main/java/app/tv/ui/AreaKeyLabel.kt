/*
 * Derives a list key from the area's enum name, so a constant named X gives "area_X".
 */
package app.tv.ui

import app.tv.DanmakuArea

object AreaKeyLabel : (DanmakuArea) -> Any {
    fun areaLabel(area: DanmakuArea): String {
        return "area_" + area.name
    }

    override fun invoke(area: DanmakuArea): Any {
        return areaLabel(area)
    }
}
