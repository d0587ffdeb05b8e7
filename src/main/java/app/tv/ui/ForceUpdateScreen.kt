/*
 * Draws a full-screen update card for a TV app from a ForceUpdateUiState. A left column holds a
 * header, a title and a block of text and buttons, all chosen by the current UpdateStage. A right
 * column shows a QR code built from the manifest URL. The caller owns all state and actions: this
 * composable only reads state.evaluation and state.stage, and forwards every click through the
 * callbacks passed in. One FocusRequester is shared between the stage branches and a
 * LaunchedEffect, so the primary button of a stage that needs input gets remote focus when that
 * stage begins.
 */
package app.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tv.ForceUpdateUiState
import app.tv.QrBitmapFactory
import app.tv.UpdateStage
import app.tv.UpdateStateReducer

/**
 * The caller supplies every action. onUseSessionInstall defaults to onResumeInstall, so a caller
 * that omits it gets two buttons in the LaunchingInstaller stage that do the same thing. onExit
 * defaults to a no-op, so the exit buttons do nothing unless it is passed. exitHintVisible only
 * drives the toast at the bottom and has no effect on the card.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ForceUpdateOverlay(
    state: ForceUpdateUiState,
    currentVersionName: String,
    onRetryDownload: () -> Unit,
    onGrantInstallPermission: () -> Unit,
    onResumeInstall: () -> Unit,
    onUseSessionInstall: () -> Unit = onResumeInstall,
    onExit: () -> Unit = {},
    exitHintVisible: Boolean = false
) {
    // Without an evaluation there is no manifest URL or target version to show, so the composable
    // emits nothing at all. It returns before any remember call, so nothing is cached until an
    // evaluation arrives.
    val evaluation = state.evaluation ?: return
    // Created once per composition and attached only to the primary button of the
    // PermissionRequired, LaunchingInstaller and Failed stages. In the other stages no node
    // carries it.
    val firstFocus = remember { FocusRequester() }
    // Keyed on the manifest URL, so the QR bitmap is rendered once per URL instead of on every
    // recomposition. Download progress recomposes this function often, and without the key each
    // update would redraw the QR code.
    val qr = remember(evaluation.manifest.resolveDownloadPage()) {
        // The bitmap is requested at 220 pixels and later drawn into a 188.dp box, so its
        // on-screen size comes from the Image modifier, not from this number. The result can be
        // null, and the drawing code below checks for that.
        QrBitmapFactory.instance.renderQrCode(evaluation.manifest.resolveDownloadPage(), 220)
    }
    // Reduces the stage to its kind. Each Downloading update carries new byte counts, so keying
    // the effect on state.stage itself could restart it on every progress tick. Keying on this
    // string restarts it only when the stage kind changes, for example from Verifying to
    // PermissionRequired.
    val stageKey = when (state.stage) {
        is UpdateStage.Idle -> "idle"
        is UpdateStage.Downloading -> "downloading"
        is UpdateStage.Verifying -> "verifying"
        is UpdateStage.PermissionRequired -> "permission"
        is UpdateStage.LaunchingInstaller -> "launching"
        is UpdateStage.Failed -> "failed"
        else -> "idle"
    }

    // Move remote focus to the primary action once the stage needs user input.
    LaunchedEffect(stageKey) {
        // Only these three stages attach firstFocus to a button. Calling requestFocus in Idle,
        // Downloading or Verifying would target a requester with no attached node. The effect runs
        // after the composition that changed the key, so the primary button for the new stage is
        // already composed when focus is requested.
        if (state.stage is UpdateStage.Failed || state.stage is UpdateStage.PermissionRequired ||
            state.stage is UpdateStage.LaunchingInstaller
        ) {
            // requestFocus can throw when the requester is not attached to a focusable node. A
            // failure here is swallowed, so the screen stays usable without the initial focus and
            // the composition does not crash.
            try { firstFocus.requestFocus() } catch (_: Throwable) {}
        }
    }

    // Shared by every TvActionButton below, so all stages use buttons of the same size.
    val buttonPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

    // The outer Box fills the screen with the background colour and centres the card. It also
    // serves as the stacking parent: the toast at the end is drawn on top of the card and aligned
    // to the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.Background)
            .padding(horizontal = TvLayoutDimens.contentPadding, vertical = TvLayoutDimens.contentPaddingVertical),
        contentAlignment = Alignment.Center
    ) {
        // The card is capped at 1040.dp wide but fills narrower screens. Its two children sit side
        // by side, with 32.dp between them.
        Row(
            modifier = Modifier
                .widthIn(max = 1040.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(TvColors.Surface)
                .border(1.5.dp, TvColors.Accent.copy(alpha = 0.65f), RoundedCornerShape(24.dp))
                .padding(32.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all the width left after the QR column has taken its
            // natural size, so long titles and notes wrap here rather than squeezing the QR code.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // SpaceBetween pushes the badge to the left edge and the version text to the right
                // edge of the same line.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 999.dp corner radius is larger than half the badge height, so the shape is
                    // clamped to fully rounded ends, a pill, whatever the text length.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(TvColors.BadgeBackground)
                            .border(1.dp, TvColors.Accent.copy(alpha = 0.55f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Text(
                            text = "\u81ea\u52a8\u5f3a\u5236\u66f4\u65b0 \u00b7 \u5fc5\u987b\u5347\u7ea7\u540e\u4f7f\u7528",
                            color = TvColors.Accent,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Shows the installed version name, prefixed with v, and the target version
                    // from the evaluation, joined by an arrow. currentVersionName is printed as
                    // given.
                    Text(
                        text = "v$currentVersionName \u2192 ${evaluation.targetVersionName}",
                        color = TvColors.TextSecondary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Each stage has its own headline string; Idle is the else branch, so adding
                // an UpdateStage subtype would show the Idle title until it gets its own here and a branch
                // in the body below.
                val title = when (state.stage) {
                    is UpdateStage.Downloading -> "\u53d1\u73b0\u5fc5\u987b\u66f4\u65b0\u7684\u65b0\u7248\u672c\uff0c\u6b63\u5728\u81ea\u52a8\u4e0b\u8f7d..."
                    is UpdateStage.Verifying -> "\u4e0b\u8f7d\u5b8c\u6210\uff0c\u6b63\u5728\u6838\u9a8c SHA-256 \u4e0e\u7b7e\u540d\u6307\u7eb9..."
                    is UpdateStage.PermissionRequired -> "\u8bf7\u5148\u6388\u4e88\u7535\u89c6\u5b89\u88c5\u672a\u77e5\u6765\u6e90\u5e94\u7528\u6743\u9650"
                    is UpdateStage.LaunchingInstaller -> "\u6838\u9a8c\u901a\u8fc7\uff0c\u6b63\u5728\u62c9\u8d77\u7cfb\u7edf\u5b89\u88c5\u5668..."
                    is UpdateStage.Failed -> "\u81ea\u52a8\u66f4\u65b0\u672a\u80fd\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u6216\u624b\u673a\u626b\u7801\u83b7\u53d6"
                    else -> "\u6b63\u5728\u51c6\u5907\u81ea\u52a8\u66f4\u65b0..."
                }
                Text(
                    text = title,
                    color = TvColors.TextPrimary,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold
                )

                // Release notes appear only when they contain non-whitespace text, and are cut to
                // four lines, so a long changelog cannot push the buttons off the card.
                if (!evaluation.manifest.releaseNotes.isBlank()) {
                    Text(
                        text = evaluation.manifest.releaseNotes,
                        color = TvColors.TextSecondary,
                        fontSize = 18.sp,
                        lineHeight = 27.sp,
                        maxLines = 4
                    )
                }

                // Binding the stage to a local lets each branch read its subtype fields, such as
                // percent, statusMessage or reason, through the smart cast. Every branch ends with
                // an exit button, so the user always has a way out.
                when (val stage = state.stage) {
                    is UpdateStage.Downloading -> {
                        // Used while the package downloads: a status line, a progress bar, a note
                        // and an exit button.
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    text = "\u81ea\u52a8\u4e0b\u8f7d\u6700\u65b0 TV \u5b89\u88c5\u5305",
                                    color = TvColors.TextPrimary,
                                    fontSize = 17.sp
                                )
                                // The byte counts and the speed are formatted by
                                // UpdateStateReducer, and percent is printed as is. All four
                                // values come from the same Downloading instance, so they always
                                // belong to the same tick.
                                Text(
                                    text = "${UpdateStateReducer.INSTANCE.formatBytes(stage.downloadedBytes)} / " +
                                        "${UpdateStateReducer.INSTANCE.formatBytes(stage.totalBytes)} \u00b7 " +
                                        "${UpdateStateReducer.INSTANCE.formatSpeed(stage.speedBytesPerSec)} \u00b7 " +
                                        "${stage.percent}%",
                                    color = TvColors.Accent,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // percent is an integer out of 100, scaled to the 0..1 fraction the
                            // indicator expects. For example, 45 becomes 0.45. The clamp keeps
                            // out-of-range values, such as 130 or -5, at 1 or 0 so the bar never
                            // overdraws or inverts.
                            LinearProgressIndicator(
                                progress = { (stage.percent / 100f).coerceIn(0f, 1f) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(10.dp)
                                    .clip(RoundedCornerShape(999.dp)),
                                color = TvColors.Accent,
                                trackColor = TvColors.ProgressTrack
                            )
                            // A fixed note shown only during download. The checks it refers to are
                            // performed by the caller; nothing in this composable verifies the
                            // file.
                            Text(
                                text = "SHA-256 \u5b8c\u6574\u6027\u4e0e\u5b98\u65b9\u7b7e\u540d\u5f3a\u6821\u9a8c\u5c06\u5728\u4e0b\u8f7d\u5b8c\u6210\u540e\u81ea\u52a8\u6267\u884c",
                                color = TvColors.TextTertiary,
                                fontSize = 16.sp
                            )
                            // FlowRow wraps buttons onto a new line when the column is too narrow.
                            // Here it holds only the exit button, which keeps the layout the same
                            // as in the stages that have several buttons.
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                TvActionButton(
                                    text = "\u9000\u51fa\u5e94\u7528",
                                    onClick = onExit,
                                    contentPadding = buttonPadding
                                )
                            }
                        }
                    }
                    is UpdateStage.Verifying -> {
                        // The Verifying stage shows only a spinner and a message. There is no
                        // progress bar because this stage carries no percent, and it is left only
                        // when the caller changes the stage.
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                TvLoadingSpinner()
                                Text(
                                    text = "\u6b63\u5728\u6838\u9a8c\u6587\u4ef6\u4f53\u79ef\u3001SHA-256 \u54c8\u5e0c\u4e0e TV \u5b98\u65b9\u7b7e\u540d\u8bc1\u4e66...",
                                    color = TvColors.TextPrimary,
                                    fontSize = 18.sp
                                )
                            }
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                TvActionButton(
                                    text = "\u9000\u51fa\u5e94\u7528",
                                    onClick = onExit,
                                    contentPadding = buttonPadding
                                )
                            }
                        }
                    }
                    is UpdateStage.PermissionRequired -> {
                        // Shown when the system install permission is missing. The primary button
                        // opens the grant flow through onGrantInstallPermission. The second button
                        // lets the user resume through onResumeInstall once the permission has
                        // been granted.
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                text = "\u5b89\u88c5\u5305\u5df2\u901a\u8fc7\u5b8c\u6574\u6027\u4e0e\u7b7e\u540d\u6821\u9a8c\u3002\u8bf7\u6309\u786e\u8ba4\u952e\u6253\u5f00\u7cfb\u7edf\u6388\u6743\u9875\u5141\u8bb8\u300c\u661f\u7a7a\u6f2b\u5267 TV\u300d\u5b89\u88c5\u5e94\u7528\uff0c\u6388\u6743\u8fd4\u56de\u540e\u5c06\u81ea\u52a8\u7ee7\u7eed\u5b89\u88c5\u3002",
                                color = TvColors.Pause,
                                fontSize = 18.sp,
                                lineHeight = 27.sp
                            )
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Carries firstFocus, so the remote lands on this button when the
                                // stage begins.
                                TvActionButton(
                                    text = "\u524d\u5f80\u5f00\u542f\u5b89\u88c5\u6743\u9650",
                                    onClick = onGrantInstallPermission,
                                    modifier = Modifier.focusRequester(firstFocus),
                                    primary = true,
                                    contentPadding = buttonPadding
                                )
                                TvActionButton(
                                    text = "\u6211\u5df2\u5f00\u542f\uff0c\u7acb\u5373\u5b89\u88c5",
                                    onClick = onResumeInstall,
                                    contentPadding = buttonPadding
                                )
                                TvActionButton(
                                    text = "\u9000\u51fa\u5e94\u7528",
                                    onClick = onExit,
                                    contentPadding = buttonPadding
                                )
                            }
                        }
                    }
                    is UpdateStage.LaunchingInstaller -> {
                        // An empty or whitespace-only statusMessage falls back to a default
                        // instruction, so the stage never shows a blank line above its buttons.
                        val message = stage.statusMessage.ifBlank {
                            "\u8bf7\u5728\u7535\u89c6\u7cfb\u7edf\u5f39\u7a97\u4e2d\u786e\u8ba4\u5b89\u88c5\u66f4\u65b0\u3002\u5982\u672a\u81ea\u52a8\u5f39\u51fa\u6216\u65e0\u53cd\u5e94\uff0c\u53ef\u518d\u6b21\u62c9\u8d77\u3001\u6539\u7528\u4f1a\u8bdd\u65b9\u5f0f\u5b89\u88c5\u6216\u9000\u51fa\u5e94\u7528\u3002"
                        }
                        // The text colour is chosen by searching the message for two fixed
                        // substrings. If it contains either, it is drawn in TvColors.Pause;
                        // otherwise it is drawn in TvColors.Play. The check depends on the exact
                        // wording that the caller puts in statusMessage, so changing that wording
                        // changes the colour.
                        val messageColor =
                            if (!message.contains("\u5df2\u53d6\u6d88") && !message.contains("\u53d7\u9650")) {
                                TvColors.Play
                            } else {
                                TvColors.Pause
                            }
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                text = message,
                                color = messageColor,
                                fontSize = 18.sp,
                                lineHeight = 27.sp
                            )
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // The primary retry relaunches the installer through
                                // onResumeInstall and receives the initial focus. The next button
                                // goes through onUseSessionInstall, which is the same callback
                                // unless the caller passed a separate one.
                                TvActionButton(
                                    text = "\u518d\u6b21\u62c9\u8d77\u7cfb\u7edf\u5b89\u88c5\u5668",
                                    onClick = onResumeInstall,
                                    modifier = Modifier.focusRequester(firstFocus),
                                    primary = true,
                                    contentPadding = buttonPadding
                                )
                                TvActionButton(
                                    text = "\u6539\u7528\u4f1a\u8bdd\u65b9\u5f0f\u5b89\u88c5",
                                    onClick = onUseSessionInstall,
                                    contentPadding = buttonPadding
                                )
                                TvActionButton(
                                    text = "\u9000\u51fa\u5e94\u7528",
                                    onClick = onExit,
                                    contentPadding = buttonPadding
                                )
                            }
                        }
                    }
                    is UpdateStage.Failed -> {
                        // The Failed stage shows the failure reason in a tinted box, plus a retry
                        // that restarts the download through onRetryDownload.
                        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(TvColors.Error.copy(alpha = 0.14f))
                                    .border(1.dp, TvColors.Error.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
                                    .padding(16.dp)
                            ) {
                                // The reason string is shown exactly as the stage carries it, in a
                                // fixed colour literal rather than a TvColors entry. An empty
                                // reason leaves the box with only its padding.
                                Text(
                                    text = stage.reason,
                                    color = Color(0xFFFCA5A5),
                                    fontSize = 18.sp,
                                    lineHeight = 26.sp
                                )
                            }
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                // Retry is the primary, focused action, so a single press of the
                                // confirm key restarts the download.
                                TvActionButton(
                                    text = "\u91cd\u65b0\u4e0b\u8f7d",
                                    onClick = onRetryDownload,
                                    modifier = Modifier.focusRequester(firstFocus),
                                    primary = true,
                                    contentPadding = buttonPadding
                                )
                                TvActionButton(
                                    text = "\u9000\u51fa\u5e94\u7528",
                                    onClick = onExit,
                                    contentPadding = buttonPadding
                                )
                            }
                        }
                    }
                    // Idle (the else branch) is shown before any download starts. It has only a spinner and the exit
                    // button, so there is no input to focus.
                    else -> {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                TvLoadingSpinner()
                                Text(
                                    text = "\u6b63\u5728\u6821\u9a8c\u7248\u672c\u6e05\u5355...",
                                    color = TvColors.TextSecondary,
                                    fontSize = 18.sp
                                )
                            }
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                TvActionButton(
                                    text = "\u9000\u51fa\u5e94\u7528",
                                    onClick = onExit,
                                    contentPadding = buttonPadding
                                )
                            }
                        }
                    }
                }

                // This static hint sits below the stage block and is shown in every stage. The
                // back-key handling it refers to is not done here; the caller only reports it
                // through exitHintVisible.
                Text(
                    text = "\u9065\u63a7\u5668\u8fde\u7eed\u6309\u4e24\u6b21\u8fd4\u56de\u952e\u4e5f\u53ef\u76f4\u63a5\u9000\u51fa\u5e94\u7528",
                    color = TvColors.TextTertiary,
                    fontSize = 16.sp
                )
            }

            // The QR column takes its natural width, so the weighted column to its left takes the
            // rest.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The white padded background keeps a light quiet zone around the code, as
                // scanners need, whatever the card colour behind it.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                        .padding(14.dp)
                ) {
                    // When rendering returned null, the white box is still drawn, with only its
                    // padding. The surrounding layout therefore keeps its shape and the captions
                    // stay in place.
                    if (qr != null) {
                        // The bitmap is scaled to 188.dp. The 14.dp padding on each side brings
                        // the white box to 216.dp square.
                        Image(
                            bitmap = qr.asImageBitmap(),
                            contentDescription = "TV \u5907\u7528\u4e0b\u8f7d\u9875\u4e8c\u7ef4\u7801",
                            modifier = Modifier.size(188.dp)
                        )
                    }
                }
                Text(
                    text = "\u624b\u673a\u626b\u7801\u5907\u7528\u4e0b\u8f7d",
                    color = TvColors.TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "\u652f\u6301 U \u76d8\u6216\u7535\u89c6\u76d2\u5b50\u624b\u52a8\u5b89\u88c5",
                    color = TvColors.TextTertiary,
                    fontSize = 16.sp
                )
            }
        }

        // Placed last in the outer Box, so the toast draws over the card, anchored 18.dp above the
        // bottom edge. Whether it shows depends only on exitHintVisible from the caller.
        TvGateExitBackHintToast(
            visible = exitHintVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp)
        )
    }
}
