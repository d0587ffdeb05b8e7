/*
 * Shared TV-screen building blocks: a circular avatar and a poster image that both show a cached
 * bitmap at once and load one in the background, a gold badge, a focus-driven surface, and a
 * starfield backdrop. TvFocusableSurface is the core. It tracks focus and a pending select-key
 * press, animates scale, colours and border from that state, and draws a one-time highlight sweep
 * when accent mode is on. TvActionButton and TvFilterPill only choose colours, brushes and scale,
 * then delegate to it. TvActionButton also registers itself with the focus registry held in
 * localTvSurface, if one is provided.
 */
package app.tv.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.anime.ImageLoader
import kotlin.math.abs
import kotlin.math.sin

/**
 * Fixed star table read only by TvStarlightBackdrop's drawBehind, which uses each entry's
 * fractional position, radius in dp, phase and warm flag. Positions are fractions of the backdrop
 * size, so the stars stay in place relative to the backdrop at any resolution.
 */
internal val sparkleSpecs = listOf(
    StarDust(0.08f, 0.12f, 1.5f, 0.2f, false),
    StarDust(0.19f, 0.06f, 1.1f, 1.4f, true),
    StarDust(0.28f, 0.18f, 1.4f, 2.7f, false),
    StarDust(0.37f, 0.08f, 1.8f, 0.8f, false),
    StarDust(0.46f, 0.15f, 1.1f, 3.6f, true),
    StarDust(0.55f, 0.07f, 1.6f, 1.9f, false),
    StarDust(0.66f, 0.14f, 1.2f, 4.3f, false),
    StarDust(0.74f, 0.06f, 1.9f, 2.2f, true),
    StarDust(0.83f, 0.12f, 1.3f, 5.1f, false),
    StarDust(0.92f, 0.09f, 1.7f, 0.5f, true),
    StarDust(0.12f, 0.34f, 1.1f, 3.1f, false),
    StarDust(0.88f, 0.29f, 1.4f, 1.1f, true),
    StarDust(0.95f, 0.48f, 1.2f, 4.7f, false),
    StarDust(0.05f, 0.68f, 1.5f, 2.4f, false),
    StarDust(0.22f, 0.86f, 1.2f, 5.5f, false),
    StarDust(0.41f, 0.92f, 1.4f, 1.7f, true),
    StarDust(0.68f, 0.88f, 1.1f, 3.9f, false),
    StarDust(0.86f, 0.82f, 1.6f, 0.9f, true),
    StarDust(0.94f, 0.74f, 1.3f, 2.9f, false),
    StarDust(0.58f, 0.24f, 1.0f, 4.9f, false)
)
/**
 * Null by default, so TvActionButton skips registration and the dispose effect unless an ancestor
 * provides a registry.
 */
private val localTvSurface = staticCompositionLocalOf<TvFocusRegistry?> { null }
/**
 * Read as the default of TvFocusableSurface's accent parameter, so providers can switch the
 * gradient border and sweep for a whole subtree; it is false when nothing is provided.
 */
private val localTvAccent = staticCompositionLocalOf { false }

@Composable
fun TvUserAvatar(
    avatarUrl: String,
    fallbackUrl: String,
    nickname: String,
    vip: Boolean,
    coverCache: ImageLoader,
    size: Dp = 38.dp,
    modifier: Modifier = Modifier
) {
    // Normalises the candidates: values are trimmed, blanks dropped and duplicates removed. For
    // example (" a.png ", "a.png") becomes ["a.png"], so the same URL is never fetched twice.
    val urls = remember(avatarUrl, fallbackUrl) {
        listOf(avatarUrl, fallbackUrl)
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
    }
    // Seeded synchronously from the cache so a cached avatar appears on the first frame instead of
    // flashing the initial letter; it is reset whenever the URL list changes.
    var avatarBitmap by remember(urls) {
        mutableStateOf(urls.firstNotNullOfOrNull(coverCache::getCachedAvatar))
    }
    LaunchedEffect(urls) {
        if (urls.isEmpty()) return@LaunchedEffect
        // Checks the cache again, because the seeded bitmap may have been recycled since; a live
        // cached hit skips all network loading.
        val cached = urls.firstNotNullOfOrNull(coverCache::getCachedAvatar)
        if (cached != null && !cached.isRecycled) {
            avatarBitmap = cached
            return@LaunchedEffect
        }
        // Try each candidate URL in order until one yields a usable bitmap
        for (url in urls) {
            // runCatching turns a failed load into null so the loop moves on to the next URL. If
            // every URL fails, the state keeps its previous value and the letter fallback stays
            // visible.
            val bitmap = runCatching { coverCache.loadAvatar(url) }.getOrNull()
            if (bitmap != null && !bitmap.isRecycled) {
                avatarBitmap = bitmap
                break
            }
        }
    }

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (vip) TvLiquidGlass.VipGradient else TvLiquidGlass.AccentGradient)
            .border(1.5.dp, if (vip) TvLiquidGlass.Gold else Color(0x66FFFFFF), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Copied to a local so the null and recycled checks and the draw all use the same bitmap
        // instance.
        val bitmap = avatarBitmap
        if (bitmap != null && !bitmap.isRecycled) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = nickname,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Shows the nickname's first character, or the fixed glyph when the nickname is empty
            // or that character is blank. Font size is 44% of the avatar diameter, so the default
            // 38dp gives 16.72sp.
            Text(
                text = nickname.take(1).ifBlank { "星" },
                color = if (vip) Color(0xFF1A1002) else Color.White,
                fontSize = (size.value * 0.44f).sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
fun TvPosterImage(
    url: String,
    coverCache: ImageLoader,
    modifier: Modifier = Modifier,
    index: Int = 0
) {
    // Starts from the cache (null for a blank URL) so a cached poster draws immediately; the key
    // resets it when the URL changes.
    var posterBitmap by remember(url) {
        mutableStateOf(if (!url.isBlank()) coverCache.getCachedCover(url) else null)
    }
    LaunchedEffect(url) {
        // Loads only when the cache held no live bitmap; a failed load leaves the state null and
        // only the gradient shows.
        if (url.isBlank() || posterBitmap?.isRecycled == false) return@LaunchedEffect
        posterBitmap = runCatching { coverCache.loadCover(url) }.getOrNull()
    }

    val gradient = remember(index) {
        val fallbackGradients = listOf(
            listOf(Color(0xFF1F2D6B), Color(0xFF11182C)),
            listOf(Color(0xFF561B4A), Color(0xFF1A1228)),
            listOf(Color(0xFF12564D), Color(0xFF0E1D24)),
            listOf(Color(0xFF6B3418), Color(0xFF1D1412))
        )
        // abs keeps negative indexes in range: index -5 gives 5 % 4 = 1, the second pair.
        // Neighbouring indexes cycle through the four fallbacks.
        Brush.linearGradient(fallbackGradients[abs(index) % fallbackGradients.size])
    }

    // The gradient is always painted underneath, so it shows while loading, on failure, or if the
    // bitmap is recycled.
    Box(
        modifier = modifier
            .background(gradient)
    ) {
        val bitmap = posterBitmap
        if (bitmap != null && !bitmap.isRecycled) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
fun TvVipLuxuryBadge(
    text: String,
    modifier: Modifier = Modifier
) {
    // A 999dp corner radius is clamped to half the badge height, which gives fully round ends at
    // any text length.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                Brush.horizontalGradient(listOf(Color(0x3DF59E0B), Color(0x26D97706), Color(0x42FDE68A)))
            )
            .border(
                BorderStroke(
                    1.2.dp,
                    Brush.horizontalGradient(
                        listOf(TvLiquidGlass.Gold, TvLiquidGlass.GoldDeep, Color(0xAAFEF08A))
                    )
                ),
                RoundedCornerShape(999.dp)
            )
            .padding(horizontal = 15.dp, vertical = 6.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("✦", color = TvLiquidGlass.Gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(text, color = TvLiquidGlass.Gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The latest click action of a surface, as its semantics and tap handlers read it. */
fun readOnClickAction(state: androidx.compose.runtime.State<(() -> Unit)?>): (() -> Unit)? = state.value

@Composable
fun TvFocusableSurface(
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(14.dp),
    backgroundColor: Color = TvLiquidGlass.Surface,
    focusedBackgroundColor: Color = TvLiquidGlass.FocusedSurface,
    backgroundBrush: Brush? = null,
    focusedBackgroundBrush: Brush? = null,
    borderColor: Color = TvLiquidGlass.GhostBorder,
    selectedBorderColor: Color = TvLiquidGlass.SelectedBorder.copy(alpha = 0.85f),
    selected: Boolean = false,
    scale: Float = 1.045f,
    accent: Boolean = localTvAccent.current,
    onFocused: (() -> Unit)? = null,
    content: @Composable BoxScope.(Boolean) -> Unit
) {
    // pressed records that a select key went down while this surface had focus; a key-up only
    // clicks when it is set.
    var focused by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    // Lets the long-lived semantics, pointer and key handlers always call the latest onClick
    // without restarting pointerInput(Unit).
    val currentOnClick by rememberUpdatedState(onClick)
    val interactionSource = remember { MutableInteractionSource() }
    // Sweep progress as a fraction of the width. Its resting value of 1.35 lies outside the drawn
    // range of -0.3..1.3, so nothing is drawn until focus starts a sweep.
    val shimmer = remember { Animatable(1.35f) }

    // On focus with accent enabled, sweep a highlight once across the surface
    LaunchedEffect(focused, accent) {
        if (focused && accent) {
            // Starts just outside the drawn range, then runs to 1.35 in 480ms. The band becomes
            // visible at -0.3 and disappears after 1.3, so it slides in and out instead of
            // popping. Losing focus or accent snaps it back to rest.
            shimmer.snapTo(-0.35f)
            shimmer.animateTo(1.35f, tween(durationMillis = 480, easing = FastOutSlowInEasing))
        } else {
            shimmer.snapTo(1.35f)
        }
    }

    val buttonScale by animateFloatAsState(
        targetValue = if (focused) scale else 1f,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 1500f),
        label = "tv_focus_scale"
    )
    // Focus wins over selection: a selected surface uses SurfaceAlt only while unfocused.
    val bg by animateColorAsState(
        targetValue = when {
            focused -> focusedBackgroundColor
            selected -> TvLiquidGlass.SurfaceAlt
            else -> backgroundColor
        },
        animationSpec = tween(durationMillis = 150, easing = FastOutSlowInEasing),
        label = "tv_focus_bg"
    )
    val border by animateColorAsState(
        targetValue = when {
            focused -> TvLiquidGlass.FocusBorder
            selected -> selectedBorderColor
            else -> borderColor
        },
        animationSpec = tween(durationMillis = 140, easing = FastOutSlowInEasing),
        label = "tv_focus_border_color"
    )
    val borderWidth by animateDpAsState(
        targetValue = when {
            focused -> TvDimens.FocusBorderWidth
            // A transparent selected border keeps the 1dp width, so an invisible border never
            // changes the width.
            selected && selectedBorderColor != Color.Transparent -> 1.5.dp
            else -> 1.dp
        },
        animationSpec = tween(durationMillis = 140, easing = FastOutSlowInEasing),
        label = "tv_focus_border_width"
    )

    // A brush replaces the animated colour for the matching state. If only one brush is given, the
    // other state falls back to the animated colour, so that state alone gets a colour fade.
    val fill = when {
        focused && focusedBackgroundBrush != null -> Modifier.background(focusedBackgroundBrush, shape)
        !focused && backgroundBrush != null -> Modifier.background(backgroundBrush, shape)
        else -> Modifier.background(bg, shape)
    }
    val borderStroke = if (focused && accent) {
        BorderStroke(borderWidth, TvLiquidGlass.FocusBorderBrush)
    } else {
        BorderStroke(borderWidth, border)
    }

    // Without onClick the surface is still focusable and animates, but it takes no clicks and lets
    // every key pass through.
    val clickModifier = if (onClick != null) {
        Modifier
            .semantics(mergeDescendants = true) {
                this.onClick(action = {
                    currentOnClick?.invoke()
                    true
                })
            }
            .pointerInput(Unit) {
                detectTapGestures(onTap = { currentOnClick?.invoke() })
            }
            .onKeyEvent { event ->
                val key = event.nativeKeyEvent.keyCode
                val isSelectKey = key == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                    key == android.view.KeyEvent.KEYCODE_ENTER ||
                    key == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER ||
                    key == android.view.KeyEvent.KEYCODE_SPACE

                // Select keys click on release, only after a matching first press
                if (isSelectKey) {
                    // Consumes every select-key down so it does not also trigger other handlers,
                    // but only the first, non-repeat down arms pressed. Holding the key therefore
                    // produces one click, on release.
                    if (event.type == KeyEventType.KeyDown) {
                        if (event.nativeKeyEvent.repeatCount == 0) {
                            pressed = true
                        }
                        true
                    } else if (event.type == KeyEventType.KeyUp && pressed) {
                        pressed = false
                        currentOnClick?.invoke()
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
    } else {
        Modifier
    }

    // Modifier order matters here. Scale comes before clip and fill so the background, highlight
    // and border all grow together. onKeyEvent and onFocusChanged sit before focusable so they see
    // that node's key events and focus state.
    Box(
        modifier = modifier
            .zIndex(if (focused) 3f else if (selected) 1f else 0f)
            .scale(buttonScale)
            .clip(shape)
            .then(fill)
            .drawWithContent {
                drawContent()
                if (focused) {
                    // A soft top sheen over the content's top third, shown whenever the surface is
                    // focused, with or without accent.
                    drawRect(
                        Brush.verticalGradient(
                            0f to Color(0x28FFFFFF),
                            0.32f to Color.Transparent
                        )
                    )
                    if (accent) {
                        val progress = shimmer.value
                        if (progress in -0.3f..1.3f) {
                            // With a width of 200px and progress 0.5, sweepX is 100. The band runs
                            // diagonally from x=56 at the top to x=144 at the bottom, since 0.22 ×
                            // 200 = 44.
                            val sweepX = size.width * progress
                            drawRect(
                                Brush.linearGradient(
                                    listOf(Color.Transparent, Color(0x36E0F2FE), Color.Transparent),
                                    start = Offset(sweepX - size.width * 0.22f, 0f),
                                    end = Offset(sweepX + size.width * 0.22f, size.height)
                                )
                            )
                        }
                    }
                }
            }
            .border(borderStroke, shape)
            .then(clickModifier)
            .onFocusChanged { state ->
                focused = state.isFocused
                if (!state.isFocused) {
                    // Clears a half-finished press so a key-up arriving after focus moved away
                    // cannot click this surface.
                    pressed = false
                }
                if (state.isFocused) {
                    onFocused?.invoke()
                }
            }
            .focusable(interactionSource = interactionSource),
        contentAlignment = Alignment.CenterStart
    ) {
        content(focused)
    }
}

@Composable
fun TvActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    destructive: Boolean = false,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 11.dp),
    onFocused: (() -> Unit)? = null,
    primary: Boolean = false,
    onFocus: (() -> Unit)? = onFocused
) {
    val selected = selected || primary
    // Priority is disabled, then destructive, then selected. A disabled destructive button
    // therefore looks like any disabled one.
    val backgroundColor = when {
        !enabled -> TvLiquidGlass.Surface.copy(alpha = 0.5f)
        destructive -> TvLiquidGlass.Danger.copy(alpha = 0.26f)
        selected -> TvLiquidGlass.Accent
        else -> TvLiquidGlass.SubtleSurface
    }
    val focusedBackgroundColor = when {
        !enabled -> TvLiquidGlass.Surface.copy(alpha = 0.6f)
        destructive -> TvLiquidGlass.Danger
        selected -> Color(0xFF6B96FF)
        else -> TvLiquidGlass.FocusedSurface
    }
    val focusRegistry = localTvSurface.current
    // A stable identity for this button for as long as it stays in the composition, used both to
    // register and to unregister.
    val focusKey = remember { Any() }
    if (focusRegistry != null) {
        // Runs only while a registry is provided; when the button leaves the composition or the
        // registry changes, the key is removed from that registry.
        DisposableEffect(focusRegistry, focusKey) {
            onDispose { focusRegistry.unregister(focusKey) }
        }
    }
    // Disabled buttons are not registered, though they stay focusable through the surface.
    val registration = if (enabled && focusRegistry != null) {
        focusRegistry.register(focusKey, selected)
    } else {
        Modifier
    }
    // Only enabled, selected, non-destructive buttons get the gradient brushes. Every other state
    // uses the plain colours above.
    val highlighted = enabled && selected && !destructive
    TvFocusableSurface(
        onClick = { if (enabled) onClick() },
        modifier = modifier.then(registration),
        shape = RoundedCornerShape(12.dp),
        backgroundColor = backgroundColor,
        focusedBackgroundColor = focusedBackgroundColor,
        backgroundBrush = if (highlighted) TvLiquidGlass.AccentGradient else null,
        focusedBackgroundBrush = if (highlighted) TvLiquidGlass.FocusedGradient else null,
        borderColor = when {
            destructive -> TvLiquidGlass.Danger.copy(alpha = 0.58f)
            selected -> Color(0x66C7E0FF)
            else -> TvLiquidGlass.ButtonBorder
        },
        scale = 1.045f,
        onFocused = onFocus
    ) { focused ->
        Box(
            modifier = Modifier.padding(contentPadding),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = if (!enabled) TvLiquidGlass.MutedText else Color.White,
                fontSize = 18.sp,
                fontWeight = if (!focused && !selected) FontWeight.Normal else FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

@Composable
fun TvFilterPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onFocused: (() -> Unit)? = null
) {
    val pillShape = RoundedCornerShape(999.dp)
    val pillBackground = when {
        // This colour shows only where a brush does not replace it: for a selected pill,
        // PillSelectedGradient covers it unfocused and FocusedGradient covers it focused.
        selected -> TvLiquidGlass.Accent.copy(alpha = 0.9f)
        else -> TvLiquidGlass.SubtleSurface.copy(alpha = 0.78f)
    }
    TvFocusableSurface(
        onClick = onClick,
        modifier = modifier,
        shape = pillShape,
        backgroundColor = pillBackground,
        focusedBackgroundColor = if (selected) Color(0xFF6B93FF) else TvLiquidGlass.FocusedSurface,
        backgroundBrush = if (selected) TvLiquidGlass.PillSelectedGradient else null,
        focusedBackgroundBrush = if (selected) TvLiquidGlass.FocusedGradient else null,
        borderColor = if (selected) Color(0x80A5C4FF) else TvLiquidGlass.GhostBorder,
        selectedBorderColor = Color(0x88A5C4FF),
        selected = selected,
        scale = 1.055f,
        onFocused = onFocused
    ) { focused ->
        Box(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = label,
                color = if (!selected && !focused) TvLiquidGlass.SecondaryText else Color.White,
                fontSize = 16.sp,
                fontWeight = if (!selected && !focused) FontWeight.Medium else FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

@Composable
fun TvStarlightBackdrop(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = modifier
            .background(TvLiquidGlass.BackgroundBase)
            .drawBehind {
                // Star alpha is 0.45 + 0.25·sin(phase), which stays between 0.2 and 0.7. Phases
                // are fixed, so the field is static and is redrawn only when the draw scope is.
                sparkleSpecs.forEach { star ->
                    drawCircle(
                        color = if (star.warm) TvLiquidGlass.Gold else Color.White,
                        radius = star.radiusDp.dp.toPx(),
                        center = Offset(size.width * star.xFrac, size.height * star.yFrac),
                        alpha = 0.45f + 0.25f * sin(star.phase)
                    )
                }
            }
    ) {
        // drawBehind paints the stars before this content, so everything placed here draws over
        // the starfield.
        content()
    }
}
