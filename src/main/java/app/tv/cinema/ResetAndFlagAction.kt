/*
 * Callback that clears a subtitle string, then marks a Boolean finished flag true.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class ResetAndFlagAction(
    private val subtitleState: MutableState<String>,
    private val finishedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Cleared before the flag is set, so observers of the flag see an empty subtitle.
        setSubtitle(subtitleState, "")
        markFinished(finishedState, true)
    }
}
