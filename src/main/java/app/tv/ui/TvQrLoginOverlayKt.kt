/*
 * Shows a full-screen TV overlay for logging in by phone QR scan and drives that login to
 * completion. A keyed LaunchedEffect fetches a session token, turns it into a waiting state, and
 * then, only while the screen is RESUMED, ticks a countdown every second and polls the repository
 * every two seconds. Everything runs through one QrLoginState value: the effects write it and the
 * UI's when branch reads it to choose what the QR panel draws. Bumping refreshCount from the
 * refresh button cancels and restarts the whole flow. Two more effects keep D-pad focus on the
 * button row whenever the state type changes.
 */
package app.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.repo.ContentRepository
import app.session.ClientRuntimeConfig
import app.tv.ErrorMapper
import app.tv.GateResult
import app.tv.QrLoginState
import app.tv.QrBitmapFactory
import app.tv.QrLoginStateMapper
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Draws one numbered step: the title sits in a 30dp accent circle, with subtitle and body stacked
 * beside it. Top alignment keeps the badge level with the subtitle when the body wraps to several
 * lines.
 */
@Composable
private fun QrStepRow(title: String, subtitle: String, body: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(TvColors.accent),
            contentAlignment = Alignment.Center,
        ) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(subtitle, color = TvColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(body, color = TvColors.textSecondary, fontSize = 16.sp, lineHeight = 22.sp)
        }
    }
}

/**
 * TV 端二维码登录覆盖层组件。
 *
 * 纯扫码登录设计：卡片上方为标题，中间左侧为二维码区、右侧为操作步骤，
 * 底部为设备信息与「刷新二维码」「暂不登录」按钮。
 *
 * 流程：
 * 1. 调用 [ContentRepository.fetchSessionToken] 创建二维码；
 * 2. 界面处于 RESUMED 时每秒刷新倒计时，每 2 秒调用 [ContentRepository.pollLogin] 检查扫码状态；
 * 3. 临时网络错误最多连续重试 3 次；
 * 4. 登录成功后延时 500ms 再回调 [onLoginSuccess]。
 *
 * @param repository 内容仓库实例
 * @param sessionIdArg 非空白时显示在标题下方的提示文字（最多两行）
 * @param onLoginSuccess 登录成功的回调
 * @param onDismiss 用户选择「暂不登录」时的回调
 */
@Composable
fun TvQrLoginOverlay(
    repository: ContentRepository,
    sessionIdArg: String = "",
    onLoginSuccess: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The lifecycle is both a key of the polling effect and the owner whose RESUMED state gates
    // the polling loop.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // ── 状态管理 ───────────────────────────────────────────────
    val state = remember { mutableStateOf<QrLoginState>(QrLoginState.Creating.instance) }
    // The state holds the single QrLoginState shared by the effects and the UI. refreshCount is
    // only a restart trigger: each increment changes the effect key below, so Compose cancels the
    // running fetch or poll and starts a new one.
    val refreshCount = remember { mutableIntStateOf(0) }

    // ── 焦点管理 ───────────────────────────────────────────────
    val focusFirstAction = remember { FocusRequester() }
    // Attached to the 「暂不登录」 button, while focusFirstAction is attached to 「刷新二维码」.
    val focusFirstState = remember { FocusRequester() }

    // ── 创建二维码令牌并轮询登录状态（刷新时重新开始） ──────────
    LaunchedEffect(refreshCount.intValue, lifecycle) {
        // Resetting to Creating on every restart shows the spinner and makes the polling guards
        // stop until a new ticket exists.
        state.value = QrLoginState.Creating.instance
        // CancellationException 需原样抛出，不能当作创建失败处理
        val result = try {
            // The returned ticket supplies the qrId for polling and is passed whole to
            // createWaitingState.
            repository.fetchSessionToken()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failed fetch is mapped straight to a display state and the effect ends without
            // polling, so only a refresh retries.
            state.value = QrLoginStateMapper.instance.fromThrowable(e)
            return@LaunchedEffect
        }
        // Times go to the mapper as whole epoch seconds, for example 1_700_000_123_456 ms becomes
        // 1_700_000_123.
        state.value = QrLoginStateMapper.instance.createWaitingState(result, System.currentTimeMillis() / 1000L)

        // Counts consecutive transient poll failures. It lives outside repeatOnLifecycle, so it
        // survives pause/resume but starts at 0 again after a refresh.
        var networkRetryCount = 0
        // Remembers whether the RESUMED block has already run once for this ticket.
        var resumedBefore = false
        // Set once onLoginSuccess has been called for this ticket.
        var loginReported = false
        // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it
        // when it drops below. Each return@repeatOnLifecycle ends only the current run, and the
        // guard on the next line then stops later runs once the state is terminal.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (state.value is QrLoginState.Confirmed && !loginReported) {
                // 延时 500ms 让用户看到成功提示
                delay(500L)
                loginReported = true
                onLoginSuccess()
                return@repeatOnLifecycle
            }
            if (state.value !is QrLoginState.WaitingScan &&
                state.value !is QrLoginState.ScannedConfirming
            ) return@repeatOnLifecycle

            // 重新回到前台时立即轮询一次
            var pollNow = resumedBefore
            // On the first resume pollNow is false, so the first poll waits two ticks. On later
            // resumes it is true, so the loop ticks and polls at once instead of waiting up to two
            // seconds.
            resumedBefore = true
            // elapsedMs starts at 0 for every resume, so the two-second cadence restarts after
            // each pause.
            var elapsedMs = 0L
            while (true) {
                // The loop keeps running only while the state is WaitingScan or ScannedConfirming;
                // anything else ends this run.
                if (state.value !is QrLoginState.WaitingScan &&
                    state.value !is QrLoginState.ScannedConfirming
                ) return@repeatOnLifecycle

                if (pollNow) {
                    // Setting 2000 skips the delay and satisfies the poll check below on this same
                    // pass.
                    elapsedMs = 2000L
                    pollNow = false
                } else {
                    // Normal cadence: tick at 1s with elapsedMs 1000 and skip the poll; tick at 2s
                    // with 2000, poll and reset to 0; poll again at 4s, 6s, and so on.
                    delay(1000L)
                    elapsedMs += 1000L
                }

                // 每秒刷新剩余时间
                state.value = QrLoginStateMapper.instance.tickCountdown(state.value, System.currentTimeMillis() / 1000L)
                // The state is checked again after tick because the updated countdown may have
                // left the two pollable states; polling a ticket in that case is avoided.
                if (state.value !is QrLoginState.WaitingScan &&
                    state.value !is QrLoginState.ScannedConfirming
                ) return@repeatOnLifecycle

                // 每 2 秒轮询一次
                if (elapsedMs < 2000L) continue
                // The counter resets before the poll, so a failed poll still waits a full two
                // seconds before the next try.
                elapsedMs = 0L

                val pollResult = try {
                    // Polls with the qrId of the ticket created in this effect run; a refresh
                    // always brings a new ticket.
                    val polled = repository.pollLogin(result.qrId)
                    // Any successful poll clears the run of failures, so the limit applies only to
                    // failures in a row.
                    networkRetryCount = 0
                    polled
                } catch (e: CancellationException) {
                    throw e // 协程被取消时停止轮询
                } catch (e: Throwable) {
                    val error = ErrorMapper.INSTANCE.toErrorResult(e, "轮询登录状态失败")
                    // A failure counts as transient if it is an IOException, or if ErrorMapper
                    // yields an AppError.Api whose code is in the listed set.
                    val transient = e is IOException ||
                        (error is GateResult.ToastOrInline && listOf("network_error", "unknown_error", "").contains(error.code))
                    // With the limit of 3, transient failures one to three only raise the counter
                    // and the loop goes on. A fourth one in a row falls through to fromThrowable,
                    // like a non-transient error.
                    if (transient && networkRetryCount < 3) {
                        // 临时网络错误最多连续重试 3 次
                        networkRetryCount++
                    } else {
                        // Only a Failed mapping ends this run and is shown. Any other mapping
                        // leaves the state untouched and the loop continues.
                        val recovered = QrLoginStateMapper.instance.fromThrowable(e)
                        if (recovered is QrLoginState.Failed) {
                            state.value = recovered
                            return@repeatOnLifecycle
                        }
                    }
                    // A null result skips applyPoll, so the next pass just ticks again.
                    null
                }

                if (pollResult != null) {
                    // applyPoll merges the poll response into the current state using the current
                    // epoch seconds. This is how WaitingScan moves on to ScannedConfirming,
                    // Confirmed or another state.
                    state.value = QrLoginStateMapper.instance.applyPoll(state.value, pollResult, System.currentTimeMillis() / 1000L)
                    if (state.value is QrLoginState.Confirmed) {
                        // 延时 500ms 让用户看到成功提示
                        delay(500L)
                        // The callback runs only after Confirmed has been on screen for the 500ms
                        // delay, and this run then returns so no further polls happen.
                        loginReported = true
                        onLoginSuccess()
                        return@repeatOnLifecycle
                    }
                }
            }
        }
    }

    // ── 焦点请求 ──────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Puts the initial focus on the refresh button. runCatching absorbs the exception
        // requestFocus throws when the requester is not attached to a composed node yet.
        runCatching { focusFirstAction.requestFocus() }
    }

    // 状态类型变化后，在需要用户操作的状态下把焦点放回「刷新二维码」
    LaunchedEffect(state.value::class) {
        // The effect is keyed on the state's class, so it reruns when the state type changes, not
        // on every countdown tick. ScannedConfirming and Confirmed are left out, so focus is not
        // moved in those two states.
        if (state.value is QrLoginState.Creating ||
            state.value is QrLoginState.WaitingScan ||
            state.value is QrLoginState.Expired ||
            state.value is QrLoginState.Canceled ||
            state.value is QrLoginState.Failed
        ) {
            runCatching { focusFirstAction.requestFocus() }
        }
    }

    // ── 构建 UI ────────────────────────────────────────────────
    val deviceName = remember {
        // The device name is read once per composition. A blank value falls back to "Android TV"
        // for the footer text.
        val name = (ClientRuntimeConfig.getCachedConfig() ?: ClientRuntimeConfig.getFallbackConfig())?.deviceName.orEmpty()
        if (name.isBlank()) "Android TV" else name
    }

    // Fills the whole screen with the overlay background, so the overlay covers whatever is drawn
    // beneath it, with the card centered.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.overlayBackground)
            .padding(horizontal = TvDimens.screenHorizontalPadding, vertical = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card fills the width up to a 900dp cap. Its clip and border share the same 22dp
        // shape so the border follows the rounded background.
        Column(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(TvColors.cardBackground)
                .border(1.5.dp, TvColors.cardBorder, RoundedCornerShape(22.dp))
                .padding(horizontal = 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── 标题 ───────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "ANDROID TV 安全登录（仅支持手机 App 扫码）",
                        color = TvColors.labelText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        "扫码登录云帆影视 TV",
                        color = TvColors.textPrimary,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(TvColors.chipBackground)
                        .border(1.dp, TvColors.chipBorder, RoundedCornerShape(999.dp))
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                ) {
                    Text(
                        "无账密输入键盘 · 纯扫码授权",
                        color = TvColors.textSecondary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // The notice line appears only for a non-blank argument and is cut off after two
            // lines.
            if (sessionIdArg.isNotBlank()) {
                Text(
                    sessionIdArg,
                    color = TvColors.noticeText,
                    fontSize = 16.sp,
                    maxLines = 2,
                )
            }

            // ── 二维码展示区 + 操作指引 ───────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The QR panel has a fixed 236dp width on a white background. Each state draws a
                // 184dp square plus one caption, so the panel keeps its size while the state
                // changes.
                Column(
                    modifier = Modifier
                        .width(236.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Binding the state to s lets each branch use smart-cast fields such as
                    // ticket, remainingSeconds, nickname and message.
                    when (val s = state.value) {
                        is QrLoginState.Creating -> {
                            Box(
                                modifier = Modifier.size(184.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                TvLoadingSpinner(color = TvColors.accent)
                            }
                            Text(
                                "正在生成安全二维码...",
                                color = Color(0xFF1E293B),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }

                        is QrLoginState.WaitingScan -> {
                            // The bitmap is remembered per qrKey, so it is rebuilt only when a new
                            // ticket arrives, not on each countdown recomposition. The factory is
                            // asked for 320 px and the result is drawn at 184dp.
                            val qrBitmap = remember(s.ticket.qrContent) {
                                QrBitmapFactory.instance.renderQrCode(s.ticket.qrContent, 320)
                            }
                            // If the factory returns null, no image is drawn and only the
                            // countdown caption shows.
                            if (qrBitmap != null) {
                                Image(
                                    bitmap = qrBitmap.asImageBitmap(),
                                    contentDescription = "TV 扫码登录二维码",
                                    modifier = Modifier.size(184.dp),
                                )
                            }
                            Text(
                                text = "等待扫码 · 剩余 ${s.remainingSeconds} 秒",
                                color = Color(0xFF1D4ED8),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }

                        is QrLoginState.ScannedConfirming -> {
                            Box(
                                modifier = Modifier
                                    .size(184.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color(0xFFEFF6FF)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    TvLoadingSpinner(color = TvColors.accent)
                                    Text(
                                        "已扫码",
                                        color = Color(0xFF1D4ED8),
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Text(
                                        s.nickname,
                                        color = Color(0xFF0F172A),
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                            Text(
                                "请在手机端点击确认 · ${s.remainingSeconds}s",
                                color = Color(0xFF1D4ED8),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }

                        is QrLoginState.Confirmed -> {
                            Box(
                                modifier = Modifier
                                    .size(184.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color(0xFFECFDF5)),
                                contentAlignment = Alignment.Center,
                            ) {
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(
                                        "✓ 登录成功",
                                        color = Color(0xFF15803D),
                                        fontSize = 24.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                    Text(
                                        "欢迎回来，${s.nickname}",
                                        color = Color(0xFF0F172A),
                                        fontSize = 16.sp,
                                    )
                                }
                            }
                            Text(
                                "正在同步 VIP 与追番...",
                                color = Color(0xFF15803D),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }

                        is QrLoginState.Expired,
                        is QrLoginState.Canceled,
                        is QrLoginState.Failed,
                        -> {
                            // The three terminal states share one layout and differ only in their
                            // message. The inner else exists only to make this when exhaustive,
                            // since the outer branch admits only these three types.
                            val message = when (s) {
                                is QrLoginState.Expired -> s.reason
                                is QrLoginState.Canceled -> s.reason
                                is QrLoginState.Failed -> s.reason
                                else -> ""
                            }
                            Box(
                                modifier = Modifier
                                    .size(184.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color(0xFFF1F5F9))
                                    .padding(14.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    message,
                                    color = Color(0xFF334155),
                                    fontSize = 16.sp,
                                    lineHeight = 22.sp,
                                )
                            }
                            Text(
                                "请点击右侧「刷新二维码」",
                                color = Color(0xFFB91C1C),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }

                        else -> {}
                    }
                }

                // 步骤说明
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The three step rows are fixed text, shown the same in every state. Only the
                    // QR panel beside them changes.
                    QrStepRow(
                        title = "1",
                        subtitle = "打开云帆影视安卓手机 App",
                        body = "请使用最新正式版安卓 App（不支持微信或普通浏览器扫码）。",
                    )
                    QrStepRow(
                        title = "2",
                        subtitle = "进入「我的 → 扫一扫」",
                        body = "对准电视屏幕二维码，手机端将显示本次 TV 设备型号。",
                    )
                    QrStepRow(
                        title = "3",
                        subtitle = "手机点击「确认登录电视端」",
                        body = "登录成功后自动同步 VIP 权益、追番收藏与跨端观看进度。",
                    )
                }
            }

            // ── 设备信息 + 操作按钮 ───────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "设备：$deviceName（Android TV） · 纯扫码授权",
                    color = TvColors.textMuted,
                    fontSize = 16.sp,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Incrementing refreshCount restarts the token effect, and that works in any
                    // state, including mid-scan.
                    TvActionButton(
                        text = "刷新二维码",
                        onClick = { refreshCount.intValue += 1 },
                        modifier = Modifier
                            .focusRequester(focusFirstAction)
                            .focusProperties {
                                // Up, down and left all point back to this button, so the D-pad
                                // can leave it only by moving right to 「暂不登录」.
                                up = focusFirstAction
                                down = focusFirstAction
                                left = focusFirstAction
                                right = focusFirstState
                            },
                        primary = true,
                    )
                    TvActionButton(
                        text = "暂不登录",
                        onClick = onDismiss,
                        modifier = Modifier
                            .focusRequester(focusFirstState)
                            .focusProperties {
                                // Mirrors the refresh button: only left moves focus (back to
                                // refresh), so D-pad focus stays within the two buttons.
                                up = focusFirstState
                                down = focusFirstState
                                left = focusFirstAction
                                right = focusFirstState
                            },
                    )
                }
            }
        }
    }
}
