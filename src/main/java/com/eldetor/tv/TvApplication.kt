package com.eldetor.tv

import android.app.Application
import app.locale.LocaleProvider

/** The app's process start: the process-wide set-up that the code needs before any screen. */
class TvApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LocaleProvider.init(this)
    }
}
