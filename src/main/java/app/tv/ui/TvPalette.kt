/*
 * Holds the screen colours and spacing as object constants shared across the TV UI. Each
 * Color(Long) is written as ARGB, so the leading two hex digits are the alpha. Some objects alias
 * others: TvPalette and the capitalised TvColors names reuse earlier values, and TvLayoutDimens
 * reuses TvDimens, so changing a base value changes every alias.
 */
package app.tv.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Screen palette. Two naming styles stand side by side because callers use both. */
object TvColors {
    val accent = Color(0xFF4F7BFF)
    val accentBrush = Brush.horizontalGradient(listOf(Color(0xFF6C8CFF), Color(0xFF4F7BFF), Color(0xFF38BDF8)))
    val screenBackground = Color(0xFF070B18)
    val surface = Color(0xFF141B31)
    val surfaceFocused = Color(0xFF24315A)
    val cardBackground = Color(0xF0161E36)
    /**
     * Alpha 0x33 makes this border faint over the card, while 0xF0 keeps the card background
     * nearly opaque.
     */
    val cardBorder = Color(0x33A5C4FF)
    val chipBackground = Color(0x224F7BFF)
    val chipBorder = Color(0x554F7BFF)
    val panelBackground = Color(0xEE101729)
    val panelBorder = Color(0x40A5C4FF)
    val panelBrush = Brush.verticalGradient(listOf(Color(0xF0182240), Color(0xF00C1226)))
    val overlayBackground = Color(0xE6050812)
    val stageBackgroundBrush = Brush.verticalGradient(listOf(Color(0xE61A2446), Color(0xE60E1428)))
    val stageBorderBrush = Brush.linearGradient(listOf(Color(0x886C8CFF), Color(0x3338BDF8)))
    val textPrimary = Color(0xFFF4F7FF)
    val textSecondary = Color(0xFFC3CCE6)
    val textMuted = Color(0xFF8A94B3)
    val dialogText = Color(0xFFDCE3F7)
    val highlightText = Color(0xFFFDE68A)
    val hintText = Color(0xFF9AA6C8)
    val labelText = Color(0xFFA5C4FF)
    val noticeText = Color(0xFFFBBF24)
    val danger = Color(0xFFF87171)
    val warning = Color(0xFFFBBF24)

    /**
     * `Accent` and `accent` would both compile to a JVM getter named getAccent and clash. The
     * JvmName annotation gives this getter a different name. The same applies to Surface,
     * TextPrimary and TextSecondary.
     */
    @get:JvmName("getAccentColor") val Accent = accent
    /**
     * Background has no lowercase twin named `background`, so its getter needs no rename.
     */
    val Background = screenBackground
    val BadgeBackground = Color(0x264F7BFF)
    @get:JvmName("getSurfaceColor") val Surface = surface
    val Error = danger
    val Play = Color(0xFF34D399)
    val Pause = warning
    val ProgressTrack = Color(0x33FFFFFF)
    @get:JvmName("getTextPrimaryColor") val TextPrimary = textPrimary
    @get:JvmName("getTextSecondaryColor") val TextSecondary = textSecondary
    val TextTertiary = textMuted
}

/** Palette of the focus surfaces, buttons and pills. */
object TvLiquidGlass {
    val BackgroundBase = Color(0xFF060A16)
    /**
     * These surfaces have alpha below 0xFF, so content behind them shows through. FocusedSurface
     * is fully opaque.
     */
    val Surface = Color(0xCC141B31)
    val SurfaceAlt = Color(0xE61C2747)
    val SubtleSurface = Color(0x99202A4A)
    val FocusedSurface = Color(0xFF2C3B6B)
    val Accent = Color(0xFF4F7BFF)
    val Danger = Color(0xFFEF4444)
    val Gold = Color(0xFFFACC15)
    val GoldDeep = Color(0xFFD97706)
    val MutedText = Color(0xFF7C86A6)
    val SecondaryText = Color(0xFFC3CCE6)
    val ButtonBorder = Color(0x33FFFFFF)
    val GhostBorder = Color(0x22FFFFFF)
    val SelectedBorder = Color(0xFFA5C4FF)
    val FocusBorder = Color(0xFFE0F2FE)
    val FocusBorderBrush = Brush.linearGradient(listOf(Color(0xFFE0F2FE), Color(0xFF7DD3FC), Color(0xFFA5B4FC)))
    val AccentGradient = Brush.linearGradient(listOf(Color(0xFF5B7CFA), Color(0xFF3B5BDB)))
    val FocusedGradient = Brush.linearGradient(listOf(Color(0xFF7C9BFF), Color(0xFF4F7BFF), Color(0xFF38BDF8)))
    val PillSelectedGradient = Brush.horizontalGradient(listOf(Color(0xE65B7CFA), Color(0xE63B5BDB)))
    val VipGradient = Brush.linearGradient(listOf(Color(0xFFFDE68A), Color(0xFFF59E0B)))
}

/** Card colours of the home hero. */
object TvPalette {
    /**
     * These are the same values as TvColors, so changing a colour there also changes the hero
     * card.
     */
    val cardBackground = TvColors.cardBackground
    val cardBorder = TvColors.cardBorder
    val textPrimary = TvColors.textPrimary
    val textSecondary = TvColors.textSecondary
}

/**
 * screenHorizontalPadding is the same 48.dp as screenPaddingHorizontal, one value under two names.
 */
object TvDimens {
    val FocusBorderWidth = 2.5.dp
    val screenPaddingHorizontal = 48.dp
    val screenHorizontalPadding = screenPaddingHorizontal
    val screenPaddingVertical = 27.dp
}

/**
 * Both paddings come from TvDimens, so these track any change made there.
 */
object TvLayoutDimens {
    val contentPadding = TvDimens.screenPaddingHorizontal
    val contentPaddingVertical = TvDimens.screenPaddingVertical
}
