/*
 * Returns a click handler that clears the gate result, then passes the QR-login message on;
 * selection must be GateResult.RequireQrLogin, or the cast throws.
 */
package app.tv.ui

import app.tv.GateResult
import androidx.compose.runtime.MutableState

fun PlayerSelectionAction(
    onSelectionChanged: (String) -> Unit,
    selection: GateResult,
    gateState: MutableState<GateResult?>
): () -> Unit = {
    gateState.value = null
    onSelectionChanged((selection as GateResult.RequireQrLogin).message)
}
