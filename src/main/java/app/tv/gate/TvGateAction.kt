package app.tv.gate

import app.tv.GateResult

/** The full-screen gates, read from a server GateResult. */
sealed interface TvGateAction {
    data class DeviceBanned(val code: String, val message: String) : TvGateAction
    data class KillSwitch(val code: String, val notice: String, val landingUrl: String) : TvGateAction

    companion object {
        /** The gate a result stands for, or null when it is not a full-screen gate. */
        fun from(result: GateResult?): TvGateAction? = when (result) {
            is GateResult.DeviceBanned -> DeviceBanned(result.code, result.message)
            is GateResult.KillSwitch -> KillSwitch(result.code, result.notice, result.appLandingUrl)
            else -> null
        }
    }
}
