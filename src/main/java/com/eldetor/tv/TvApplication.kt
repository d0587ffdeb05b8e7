/*
 * Runs once at process start and sets up the process-wide state in a fixed order: it resolves the
 * runtime config, sets up the device fingerprint, registers the relay diagnostics bridge with
 * SecurityRuntime and then initialises it, and finally hands the config's discovery key and CA
 * roots to the relay cache and the verifier's public key to the schedule cache.
 */
package com.eldetor.tv

import android.app.Application
import app.anime.RelayCache
import app.anime.RelayDiagnostics
import app.anime.ScheduleCache
import app.session.ClientRuntimeConfig
import app.session.DeviceFingerprint
import app.session.SignedEnvelopeVerifier
import com.eldetor.app.security.guard.SecurityRuntime

/** The process start: the process-wide set-up that the activities and the session client read. */
class TvApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val config = ClientRuntimeConfig.resolveConfig()
        DeviceFingerprint.init(this)
        SecurityRuntime.registerTransportBridge(RelayDiagnostics.INSTANCE)
        SecurityRuntime.initialize(this)
        RelayCache.INSTANCE.initialize(this, config.discoveryEd25519Key, config.privateCaRootsPem)
        ScheduleCache.INSTANCE.init(this, SignedEnvelopeVerifier.INSTANCE.publicKey)
    }
}
