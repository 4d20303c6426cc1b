package com.quaravik.kids

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        // Only boot and this app's own update; any other or null action is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // Scheduled before the enrollment check so the loop keeps running and can resume a pending
        // setup.
        Checkin.schedule(context)
        if (!Store(context).enrolled) {
            // Captured the token but never finished setup. Resume it.
            if (Store(context).pendingCode.isNotEmpty()) Provision.finishSetup(context)
            return
        }
        // Device owner can start the VPN without a consent dialog; otherwise only
        // while we already hold the VPN permission.
        if (Lockdown.isDeviceOwner(context) || android.net.VpnService.prepare(context) == null) {
            GuardVpnService.start(context)
        }
    }
}
