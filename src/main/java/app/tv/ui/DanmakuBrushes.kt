@file:JvmName("DanmakuBrushes")

package app.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Gradient builders DanmakuTheme calls from Java: colours come as packed Color longs (ColorKt.Color),
// stops as Pair<Float, Long>. Brush's own builders take inline-class arguments Java cannot pass.

fun Brush.Companion.horizontal(colors: LongArray): Brush = horizontalGradient(colors.map { Color(it.toULong()) })

fun Brush.Companion.vertical(colors: LongArray): Brush = verticalGradient(colors.map { Color(it.toULong()) })

fun Brush.Companion.linear(colors: LongArray): Brush = linearGradient(colors.map { Color(it.toULong()) })

fun Brush.Companion.verticalStops(stops: Array<Pair<Float, Long>>): Brush =
    verticalGradient(*stops.map { it.first to Color(it.second.toULong()) }.toTypedArray())

/** A packed Color long of DanmakuTheme as a Color. */
fun Long.asColor(): Color = Color(toULong())
