/*
 * Draws the body of the channel dialog: the message text and a row of buttons. The switch-channel
 * button appears only for a PolicyLimit result that allows switching. Both buttons first clear the
 * primary item, which closes the dialog's subject. Switching also writes a different enabled
 * channel into the install plan.
 */
package app.tv.cinema

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tv.ChannelSelector
import app.tv.GateResult
import app.tv.ui.TvActionButton
import app.tv.ui.TvColors

class ChannelDialogContent(
    private val message: String,
    private val gateResult: GateResult,
    private val primaryItemState: MutableState<Any?>,
    private val updateInfoState: MutableState<Any?>,
    private val installPlanState: MutableState<app.tv.ContentType>,
) {
    @Composable
    fun renderChannelDialog(anim: ColumnScope) {
        Text(message, color = TvColors.dialogText, fontSize = 19.sp, lineHeight = 28.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val isLimit = gateResult is GateResult.PolicyLimit
            if (isLimit && gateResult.canSwitchChannel) {
                TvActionButton(
                    "切换其他频道",
                    {
                        // Cleared before the channel lookup, so the dialog closes even when no
                        // other channel exists.
                        app.tv.cinema.setPrimaryItem(primaryItemState, null)
                        // Switch to the first enabled channel that differs from the current one
                        val otherChannel = ChannelSelector.INSTANCE.enabledChannels(app.tv.cinema.getUpdateInfo2(updateInfoState))
                            .firstOrNull { it != app.tv.cinema.getInstallPlan(installPlanState) }
                        // If every enabled channel equals the current plan, or none is enabled,
                        // the install plan stays unchanged.
                        otherChannel?.let { app.tv.cinema.setInstallPlan(installPlanState, it) }
                    },
                    primary = true
                )
            }
            // This button passes !isLimit where the switch button passes true, so on a policy
            // limit it never gets that flag.
            TvActionButton(
                "我知道了",
                {
                    app.tv.cinema.setPrimaryItem(primaryItemState, null)
                },
                selected = !isLimit
            )
        }
    }
}
