package app.tv.cinema

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.tv.FocusTarget
import app.tv.FocusTargetResolver

/** Focus moves of the content area's content-type capsule. */
internal object FocusNavigation {
    /** Down from the capsule: into the screen's entry point; marks the content as focused when it takes focus. */
    fun moveDown(scope: BoxScope, contentRequester: FocusRequester, contentFocused: MutableState<Boolean>): Boolean {
        val target = FocusTargetResolver.INSTANCE.resolveContentEntry { runCatching { contentRequester.requestFocus() }.isSuccess }
        if (target == FocusTarget.NONE) return false
        contentFocused.value = true
        return true
    }
}
