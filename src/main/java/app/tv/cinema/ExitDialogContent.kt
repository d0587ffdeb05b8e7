/*
 * Draws the exit confirmation: a message saying progress is already synced, a 继续观看 button that
 * writes false to the exit-dialog state, and a 退出应用 button that calls onExit.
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
import app.tv.ui.TvActionButton
import app.tv.ui.TvColors

class ExitDialogContent(
    private val onExit: Function0<Unit>,
    private val exitDialogState: MutableState<Boolean>,
) {
    @Composable
    fun renderExitDialog(anim: ColumnScope) {
        Text("确定要关闭示例影院 TV 吗？您的观影进度已自动同步。", color = TvColors.dialogText, fontSize = 19.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            TvActionButton(
                "继续观看",
                {
                    // Writes the same value as HideDialogAction, so the dialog closes and the app
                    // keeps running.
                    app.tv.cinema.setDismissed(exitDialogState, false)
                },
                primary = true
            )
            // onExit is passed through unchanged and is invoked directly by the button.
            TvActionButton(
                "退出应用",
                onExit,
                destructive = true
            )
        }
    }
}
