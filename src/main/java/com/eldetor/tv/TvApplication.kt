package com.eldetor.tv

import android.app.Application
import app.locale.LocaleProvider
import app.session.DeviceFingerprint
import com.eldetor.app.security.guard.SecurityRuntime

/** The process start: the process-wide set-up that the activities and the session client read. */
class TvApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LocaleProvider.init(this)
        DeviceFingerprint.init(this)
        SecurityRuntime.initialize(this)
    }
}
