/*
 * Shared Compose building blocks for the TV screens: an animated cat loading stage, full-screen
 * gate screens for a banned device and a kill switch, a dialog shell, an error/empty card with
 * buttons, a back-hint toast, and small progress indicators. The gate screens and the card share
 * one focus pattern: remember a FocusRequester, attach it to one button, then request focus from a
 * LaunchedEffect inside runCatching so a failed request does nothing. Both gate screens put
 * TvGateExitBackHintToast at the bottom and let the caller decide when it shows.
 * resolveTvErrorCardFocusTarget is a plain function, so the card's choice of focused button can be
 * computed without composition.
 */
package app.tv.ui

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.tv.R
import app.tv.QrBitmapFactory
import app.tv.gate.TvGateAction
import kotlinx.coroutines.delay

/**
 * Centered rounded panel that shows TvClapperCat over a faint accent circle, with the label
 * followed by 1 to 3 animated dots; compact shrinks padding, circle, cat and text size.
 */
@Composable
fun TvCatLoadingStage(
    label: String = "正在加载精彩内容",
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Starts at 1 so the first frame already shows one dot; the loop below keeps it in the range
    // 1..3.
    var tick by remember { mutableIntStateOf(1) }
    // Keyed on Unit, so one loop runs for as long as this stage stays in composition and is
    // cancelled when it leaves; changing the label does not restart it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(420)
            // Cycles 1 -> 2 -> 3 -> 1: 1%3+1=2, 2%3+1=3, 3%3+1=1, giving one step every 420 ms and
            // a full dot cycle of 1260 ms.
            tick = tick % 3 + 1
        }
    }
    val dots = ".".repeat(tick)
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(24.dp))
                .background(brush = TvColors.stageBackgroundBrush)
                .border(1.2.dp, TvColors.stageBorderBrush, RoundedCornerShape(24.dp))
                .padding(
                    horizontal = if (compact) 32.dp else 44.dp,
                    vertical = if (compact) 22.dp else 30.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The circle diameter is the Canvas size (138 dp, or 110 dp when compact), so it
                // is a bit wider than the cat drawn over it.
                Canvas(modifier = Modifier.size(if (compact) 110.dp else 138.dp)) {
                    drawCircle(color = TvColors.accent.copy(alpha = 0.12f))
                }
                TvClapperCat(
                    modifier = Modifier
                        .width(if (compact) 84.dp else 108.dp)
                        .aspectRatio(1.1f),
                )
            }
            Text(
                text = "$label$dots",
                color = TvColors.textPrimary,
                fontSize = if (compact) 18.sp else 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Draws the cat bitmap and overlays blinking eyes and an opening clapper bar, all driven by one
 * looping phase; the whole figure also bobs up and down.
 */
@Composable
fun TvClapperCat(modifier: Modifier = Modifier) {
    // Linear 0 -> 1 every 850 ms, repeating. The value is kept as State and read only inside
    // graphicsLayer and draw lambdas, so each frame triggers a redraw but not a recomposition.
    val phase = rememberInfiniteTransition(label = "tv_clapper_cat").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 850, easing = LinearEasing)),
        label = "tv_clapper_phase",
    )
    val inkColor = Color(0xFF433443)
    val stripeColor = Color(0xFFFFF1DA)
    // The stripe shapes use fixed grid coordinates and are scaled at draw time, so they are built
    // once and never depend on size. Offsets 7, 31, 55 and 79 give left edges at 59, 83, 107 and
    // 131, each a slanted quad between y 113 and 122, inside the bar that spans y 111 to 123.
    val stripePaths = remember {
        listOf(7f, 31f, 55f, 79f).map { x ->
            val left = 52f + x
            Path().apply {
                moveTo(left + 6f, 113f)
                lineTo(left + 17f, 113f)
                lineTo(left + 10f, 122f)
                lineTo(left, 122f)
                close()
            }
        }
    }

    Box(
        modifier = modifier.graphicsLayer {
            // Moves the figure upward by at most 2.8% of its height: at phase 0.5 the wave is 1,
            // so a 100 px tall cat rises 2.8 px, and at phase 0 or 1 it rests at 0.
            translationY = -size.height * 0.028f * wavePosition(phase)
        },
    ) {
        Image(
            painter = painterResource(R.drawable.tv_loading_cat),
            contentDescription = "正在加载",
            modifier = Modifier.fillMaxSize(),
        )
        // This Canvas is drawn after the Image in the same Box, so the eyes and clapper appear on
        // top of the bitmap.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Drawing coordinates are laid out on a 220 x 200 grid.
            val scaleX = size.width / 220f
            val scaleY = size.height / 200f
            // The pivot at the origin maps grid point (x, y) to (x*scaleX, y*scaleY). For example,
            // a 220 x 200 px view gives scale 1, and a 110 x 100 px view halves every coordinate.
            scale(scaleX, scaleY, pivot = Offset.Zero) {
                listOf(77f, 130f).forEach { eyeX ->
                    // Eyes are drawn closed for a short part of each cycle.
                    if (phase.value in 0.63f..0.73f) {
                        drawLine(
                            color = inkColor,
                            start = Offset(eyeX - 5f, 78f),
                            end = Offset(eyeX + 5f, 77f),
                            strokeWidth = 4f,
                            cap = StrokeCap.Round,
                        )
                    } else {
                        // An open eye is a 12 x 16 dark oval centered on eyeX, with a small white
                        // highlight placed up and to the left.
                        drawOval(color = inkColor, topLeft = Offset(eyeX - 6f, 68f), size = Size(12f, 16f))
                        drawCircle(color = Color.White, radius = 2f, center = Offset(eyeX - 1f, 71f))
                    }
                }
                // Uses the same wave as the bob, so the bar opens while the cat rises: -5 degrees
                // at rest and -24 degrees at phase 0.5. A negative angle turns counter-clockwise,
                // lifting the bar's free end.
                val angle = -5f - wavePosition(phase) * 19f
                // The pivot (52, 123) is the bar's bottom-left corner, because the rectangle
                // starts at (52, 111) and is 12 high. The stripes are drawn inside the same rotate
                // block so they turn with the bar.
                rotate(angle, pivot = Offset(52f, 123f)) {
                    drawRect(color = inkColor, topLeft = Offset(52f, 111f), size = Size(101f, 12f))
                    stripePaths.forEach { path ->
                        drawPath(path = path, color = stripeColor)
                    }
                }
            }
        }
    }
}

/**
 * Turns a linear 0..1 phase into a smooth 0..1..0 pulse: (1 - cos(2*pi*t)) / 2 gives 0 at t=0, 0.5
 * at t=0.25, 1 at t=0.5 and 0 again at t=1, so each cycle starts and ends at rest without a jump.
 */
private fun wavePosition(state: State<Float>): Float {
    val t = state.value * 2f * Math.PI.toFloat()
    return (1f - kotlin.math.cos(t)) / 2f
}

/**
 * Full-screen gate for a banned device. It shows the action's message and code with the masked
 * device id, and offers recheck and exit buttons; the recheck button takes focus on entry.
 */
@Composable
fun TvDeviceBannedScreen(
    action: TvGateAction.DeviceBanned,
    maskedDeviceId: String,
    onRecheck: () -> Unit,
    onExit: () -> Unit,
    showExitHint: Boolean = false,
) {
    val recheckFocusRequester = remember { FocusRequester() }
    // Runs once on entry. requestFocus is wrapped in runCatching, so if the requester cannot take
    // focus the call fails quietly and nothing is focused.
    LaunchedEffect(Unit) {
        runCatching { recheckFocusRequester.requestFocus() }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.screenBackground)
            .padding(horizontal = TvDimens.screenPaddingHorizontal, vertical = TvDimens.screenPaddingVertical),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(TvColors.surface)
                .border(1.5.dp, TvColors.danger.copy(alpha = 0.6f), RoundedCornerShape(24.dp))
                .padding(36.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = "设备访问受限", color = TvColors.danger, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                text = "当前电视设备已暂停使用",
                color = TvColors.textPrimary,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(text = action.message, color = TvColors.textSecondary, fontSize = 20.sp, lineHeight = 30.sp)
            Text(
                text = "设备参考号：$maskedDeviceId · Code: ${action.code}",
                color = TvColors.textMuted,
                fontSize = 16.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                TvActionButton(
                    text = "重新核验",
                    onClick = onRecheck,
                    modifier = Modifier.focusRequester(recheckFocusRequester),
                    primary = true,
                )
                TvActionButton(text = "退出应用", onClick = onExit, destructive = true)
            }
            // Only a hint: this composable handles no key events, so the double back press must be
            // handled by the caller, which also controls showExitHint.
            Text(text = "遥控器连续按两次返回键也可直接退出应用", color = TvColors.textMuted, fontSize = 16.sp)
        }
        TvGateExitBackHintToast(
            visible = showExitHint,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp),
        )
    }
}

/**
 * Full-width dialog shell with a title, an optional message and caller content in a rounded card.
 * The caller's requester, if given, is focused one frame after the dialog opens.
 */
@Composable
fun TvDialog(
    onDismissRequest: () -> Unit,
    dismissOnBack: Boolean = true,
    title: String,
    message: String = "",
    focusRequester: FocusRequester? = null,
    autoFocus: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One registry per TvDialog, kept across recompositions and exposed to the content through
    // LocalTvDialogFocusRegistry below.
    val focusRegistry = remember { TvDialogFocusRegistry() }
    Dialog(
        onDismissRequest = {
            if (dismissOnBack) {
                // Outside clicks are disabled, so back press is the only dismissal path. When
                // dismissOnBack is false, the request is also dropped here.
                onDismissRequest()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBack,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        LaunchedEffect(autoFocus, focusRequester) {
            if (autoFocus) {
                // Waits one frame so the dialog content, and any focusRequester modifier in it, is
                // laid out before focus is requested. Without this wait the request could run
                // before the requester is attached.
                withFrameNanos { }
                // With no requester passed, autoFocus does nothing. Failures are ignored and are
                // not retried.
                runCatching { focusRequester?.requestFocus() }
            }
        }
        CompositionLocalProvider(LocalTvDialogFocusRegistry provides focusRegistry) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(TvColors.cardBackground)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(text = title, color = TvColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // An empty message adds no Text, so there is no gap between the title and the
                // content.
                if (message.isNotEmpty()) {
                    Text(text = message, color = TvColors.textSecondary, fontSize = 17.sp)
                }
                content()
            }
        }
    }
}

/**
 * Card with a title, a message and a row of buttons: primary, then any extra actions, then an
 * optional secondary. Exactly one button gets the focus requester, chosen by
 * resolveTvErrorCardFocusTarget, and back-key handling is optional.
 */
@Composable
fun TvEmptyOrErrorCard(
    title: String,
    message: String,
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
    extraActions: List<TvErrorCardExtraAction> = emptyList(),
    primaryEnabled: Boolean = true,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    focusKey: Any? = title,
    focusRequester: FocusRequester? = null,
    onActionFocused: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
) {
    val ownFocusRequester = remember { FocusRequester() }
    // A caller-supplied requester lets the parent move focus into the card itself; otherwise the
    // card's own requester is used for autoFocus.
    val targetFocusRequester = focusRequester ?: ownFocusRequester
    // Re-runs when autoFocus, title or focusKey change, so a new error shown in the same card
    // grabs focus again. Since focusKey defaults to title, by default only a title change restarts
    // it.
    LaunchedEffect(autoFocus, title, focusKey) {
        if (!autoFocus) return@LaunchedEffect
        withFrameNanos { }
        // Waits one frame, then makes one attempt. If it throws, for example because no button
        // holds the requester yet, it waits 40 ms and makes a single final attempt.
        val firstAttempt = runCatching { targetFocusRequester.requestFocus() }
        if (firstAttempt.isSuccess) return@LaunchedEffect
        delay(40)
        runCatching { targetFocusRequester.requestFocus() }
    }
    val hasSecondary = secondaryLabel != null && onSecondary != null
    // Receives only the enabled flags of the extras, so the returned Extra index lines up with
    // positions in extraActions.
    val focusTarget = resolveTvErrorCardFocusTarget(primaryEnabled, extraActions.map { it.enabled }, hasSecondary)
    val hasExtras = extraActions.isNotEmpty()
    // With extra actions, smaller button padding and the wider card limit (780 dp instead of 620
    // dp) make room for more buttons in one row.
    val buttonPadding = if (hasExtras) {
        PaddingValues(horizontal = 18.dp, vertical = 10.dp)
    } else {
        PaddingValues(horizontal = 24.dp, vertical = 12.dp)
    }
    val backModifier = if (onBack != null) {
        // A preview key handler on the outer Box only sees keys while focus is inside the card.
        // Only the key-up of BACK is consumed; the key-down and all other keys pass on unchanged.
        Modifier.onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyUp && event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_BACK) {
                onBack()
                true
            } else {
                false
            }
        }
    } else {
        Modifier
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .then(backModifier),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = if (hasExtras) 780.dp else 620.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(TvColors.cardBackground)
                .border(1.5.dp, TvColors.cardBorder, RoundedCornerShape(20.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(text = title, color = TvColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(text = message, color = TvColors.textSecondary, fontSize = 17.sp, lineHeight = 24.sp)
            Spacer(Modifier.height(2.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TvActionButton(
                    text = primaryLabel,
                    onClick = onPrimary,
                    modifier = if (focusTarget == TvErrorCardFocusTarget.Primary) {
                        Modifier.focusRequester(targetFocusRequester)
                    } else {
                        Modifier
                    },
                    primary = true,
                    enabled = primaryEnabled,
                    contentPadding = buttonPadding,
                    onFocused = onActionFocused,
                )
                // Each extra gets the requester only when its own index is the resolved target.
                // Disabled extras are still shown.
                extraActions.forEachIndexed { index, action ->
                    TvActionButton(
                        text = action.label,
                        onClick = action.onClick,
                        modifier = if (focusTarget == TvErrorCardFocusTarget.Extra(index)) {
                            Modifier.focusRequester(targetFocusRequester)
                        } else {
                            Modifier
                        },
                        enabled = action.enabled,
                        contentPadding = buttonPadding,
                        onFocused = onActionFocused,
                    )
                }
                // Needs both label and handler, the same check as hasSecondary, so the secondary
                // can only be a focus target when it is actually drawn.
                if (secondaryLabel != null && onSecondary != null) {
                    TvActionButton(
                        text = secondaryLabel,
                        onClick = onSecondary,
                        modifier = if (focusTarget == TvErrorCardFocusTarget.Secondary) {
                            Modifier.focusRequester(targetFocusRequester)
                        } else {
                            Modifier
                        },
                        contentPadding = buttonPadding,
                        onFocused = onActionFocused,
                    )
                }
            }
        }
    }
}

/**
 * Small text that slides up from half its own height below and fades in over 160 ms, then leaves
 * the same way over 140 ms. The caller positions it and sets visible.
 */
@Composable
fun TvGateExitBackHintToast(visible: Boolean, modifier: Modifier = Modifier) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(tween(160)) { it / 2 } + fadeIn(tween(160)),
        exit = slideOutVertically(tween(140)) { it / 2 } + fadeOut(tween(140)),
    ) {
        Text(text = "连续按两次返回键")
    }
}

/**
 * Full-screen maintenance gate. The left column shows the notice, the status code and recheck/exit
 * buttons; the right column shows a QR code and the raw landing URL.
 */
@Composable
fun TvKillSwitchScreen(
    action: TvGateAction.KillSwitch,
    onRecheck: () -> Unit,
    onExit: () -> Unit,
    showExitHint: Boolean = false,
) {
    val recheckFocusRequester = remember { FocusRequester() }
    // Keyed on landingUrl, so the QR bitmap is generated again only when the URL changes, not on
    // every recomposition.
    val qrBitmap = remember(action.landingUrl) { QrBitmapFactory.instance.renderQrCode(action.landingUrl, 240) }
    LaunchedEffect(Unit) {
        runCatching { recheckFocusRequester.requestFocus() }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.screenBackground)
            .padding(horizontal = TvDimens.screenPaddingHorizontal, vertical = TvDimens.screenPaddingVertical),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = 920.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(TvColors.surface)
                .border(1.5.dp, TvColors.warning.copy(alpha = 0.55f), RoundedCornerShape(24.dp))
                .padding(36.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(TvColors.warning.copy(alpha = 0.18f))
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                ) {
                    Text(
                        text = "TV 端服务暂停通知",
                        color = TvColors.warning,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    text = "星空漫剧 TV 端暂时维护中",
                    color = TvColors.textPrimary,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(text = action.notice, color = TvColors.textSecondary, fontSize = 20.sp, lineHeight = 30.sp)
                Text(text = "状态码：${action.code}", color = TvColors.textMuted, fontSize = 16.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    TvActionButton(
                        text = "重新检测服务",
                        onClick = onRecheck,
                        modifier = Modifier.focusRequester(recheckFocusRequester),
                        primary = true,
                    )
                    TvActionButton(text = "退出应用", onClick = onExit)
                }
                Text(text = "遥控器连续按两次返回键也可直接退出应用", color = TvColors.textMuted, fontSize = 16.sp)
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                        .padding(14.dp),
                ) {
                    // If generation returns null, the white box still appears but holds only its
                    // padding, and the URL text below remains the fallback.
                    if (qrBitmap != null) {
                        Image(
                            bitmap = qrBitmap.asImageBitmap(),
                            contentDescription = "手机 App 下载落地页二维码",
                            modifier = Modifier.size(196.dp),
                        )
                    }
                }
                Text(
                    text = "手机扫码继续观看",
                    color = TvColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(text = action.landingUrl, color = TvColors.textMuted, fontSize = 16.sp)
            }
        }
        TvGateExitBackHintToast(
            visible = showExitHint,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp),
        )
    }
}

/**
 * Thin progress bar whose 2 dp slot is always reserved, so toggling visible never shifts the
 * layout around it.
 */
@Composable
fun TvLoadingLine(
    visible: Boolean,
    modifier: Modifier = Modifier,
    color: Color = TvColors.accent,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(2.dp),
    ) {
        if (visible) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxSize(),
                color = color,
                trackColor = color.copy(alpha = 0.16f),
            )
        }
    }
}

/**
 * Indeterminate circular spinner: 20 dp with a 2.5 dp stroke when compact, otherwise 32 dp with a
 * 3 dp stroke.
 */
@Composable
fun TvLoadingSpinner(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    color: Color = TvColors.accent,
) {
    CircularProgressIndicator(
        modifier = modifier.size(if (compact) 20.dp else 32.dp),
        color = color,
        strokeWidth = if (compact) 2.5.dp else 3.dp,
    )
}

/**
 * Shows the full cat loading stage with a list-loading label in place of a grid.
 */
@Composable
fun TvSkeletonGrid(rows: Int = 4, columns: Int = 148) {
    TvCatLoadingStage(label = "正在加载片单内容")
}

// Focus goes to the primary button when enabled, else to the first enabled extra action,
// else to the secondary button if present.
fun resolveTvErrorCardFocusTarget(
    primaryEnabled: Boolean,
    extraEnabledFlags: List<Boolean>,
    hasSecondary: Boolean,
): TvErrorCardFocusTarget {
    if (primaryEnabled) {
        return TvErrorCardFocusTarget.Primary
    }
    val firstEnabledExtra = extraEnabledFlags.indexOfFirst { it }
    if (firstEnabledExtra >= 0) {
        return TvErrorCardFocusTarget.Extra(firstEnabledExtra)
    }
    if (hasSecondary) {
        return TvErrorCardFocusTarget.Secondary
    }
    // When nothing is usable the primary is still returned even though it is disabled: for
    // example, (false, [false, false], false) gives Primary, so the card always has a defined
    // target for the requester.
    return TvErrorCardFocusTarget.Primary
}
