package com.quaravik.kids

import android.app.Application

/** Installs the crash capture as the process starts. */
class GuardApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
    }
}
