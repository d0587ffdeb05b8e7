package app.tv.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/** Hands out the tracker's two focus requesters to buttons: a selected button claims the direct one. */
class TvFocusRegistry(val tracker: FocusOwnerTracker = FocusOwnerTracker()) {
    fun register(key: Any, selected: Boolean): Modifier = tracker.focusModifierFor(key, selected)

    fun unregister(key: Any) = tracker.releaseOwner(key)
}

/** The registry of one open TvDialog. */
class TvDialogFocusRegistry(val registry: TvFocusRegistry = TvFocusRegistry())

val LocalTvDialogFocusRegistry = staticCompositionLocalOf<TvDialogFocusRegistry?> { null }

class TvErrorCardExtraAction(val label: String, val onClick: () -> Unit, val enabled: Boolean = true)

sealed interface TvErrorCardFocusTarget {
    object Primary : TvErrorCardFocusTarget
    object Secondary : TvErrorCardFocusTarget
    data class Extra(val index: Int) : TvErrorCardFocusTarget
}
