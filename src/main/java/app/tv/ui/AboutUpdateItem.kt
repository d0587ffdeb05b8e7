/*
 * Builds the about-and-update list item, with a text column beside a row of action buttons. The
 * column shows a fixed title line, latestVersion, and the shared status message. Clearing caches
 * runs in the caller's scope and reports progress by writing status. The install button appears
 * only when an update is flagged and a handler exists, and the same condition moves primary
 * emphasis away from the check-update button.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.ContentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class AboutUpdateItem(
    private val hasUpdate: Boolean,
    private val onInstallUpdate: (() -> Unit)?,
    private val latestVersion: String,
    private val status: MutableState<String>,
    private val onFocus: () -> Unit,
    private val onCheckUpdate: () -> Unit,
    private val scope: CoroutineScope,
    private val repository: ContentRepository,
) {
    @Composable
    fun LazyItemScope.renderItem() {
        renderQrSection(
            title = "关于与更新",
        ) {
            // Both conditions are needed: hasUpdate with a null handler shows no install button
            // and leaves check-update primary.
            val canInstall = hasUpdate && onInstallUpdate != null
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // weight(1f) lets the text column take the space left over by the buttons, which
                // keeps them at the right edge.
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = "星空漫剧 TV v1.0.4",
                        color = DanmakuTheme.colorBright.asColor(),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // A blank latestVersion hides this line instead of leaving an empty gap.
                    if (latestVersion.isNotBlank()) {
                        Text(
                            text = latestVersion,
                            color = DanmakuTheme.colorWarm.asColor(),
                            fontSize = 16.sp,
                        )
                    }
                    // Reading status.value here subscribes this composition to the state, so each
                    // message written by the clear-cache coroutine shows up as it changes.
                    if (status.value.isNotBlank()) {
                        Text(
                            text = status.value,
                            color = DanmakuTheme.colorDeepGreen.asColor(),
                            fontSize = 16.sp,
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TvActionButton(
                        text = "清理本地缓存",
                        onClick = {
                            scope.launch {
                                // This is set before the IO switch so the in-progress text appears
                                // at once, on the scope's own dispatcher.
                                status.value = "正在清理本地缓存..."
                                // clearCaches runs on the IO dispatcher, which keeps disk work off
                                // the scope's thread, and the coroutine suspends until it returns.
                                withContext(Dispatchers.IO) {
                                    repository.clearCaches()
                                }
                                // This is written only after clearCaches returns normally, back on
                                // the scope's dispatcher.
                                status.value = "已清理页面、图片与视频缓存"
                            }
                        },
                        onFocus = onFocus,
                    )
                    // Repeating the null check smart-casts onInstallUpdate to non-null inside this
                    // block, which checking canInstall alone does not do.
                    if (canInstall && onInstallUpdate != null) {
                        TvActionButton(
                            text = "立即下载安装",
                            onClick = onInstallUpdate,
                            primary = true,
                            onFocus = onFocus,
                        )
                    }
                    // Checking for updates is the primary action unless an update can be installed
                    TvActionButton(
                        text = "检查更新",
                        onClick = onCheckUpdate,
                        primary = canInstall.not(),
                        onFocus = onFocus,
                    )
                }
            }
        }
    }
}
