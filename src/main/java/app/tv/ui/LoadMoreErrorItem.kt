/*
 * Renders a centered, full-width retry button shown after a failed load-more. Clicking it runs
 * LoadMoreRetryAction, which sets count to -1. A size comparison such as the one GridScrollEffect
 * performs then fires again even if the list size has not changed. onLoad is passed through as the
 * button's onFocus argument.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class LoadMoreErrorItem(
    private val onRetry: (() -> Unit)?,
    private val onFallback: (() -> Unit)?,
    private val onLoad: (() -> Unit)?,
    private val count: MutableIntState
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        val fillModifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
        Row(
            modifier = fillModifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The action is rebuilt only when onRetry or onFallback change. The count it writes is
            // the one captured at the last rebuild.
            val value = remember(onRetry, onFallback) {
                LoadMoreRetryAction(onRetry, onFallback, count)
            }
            TvActionButton(
                text = "加载更多失败 · 重试加载更多",
                onClick = value,
                contentPadding = PaddingValues(20.dp, 10.dp),
                onFocus = onLoad
            )
        }
    }
}
