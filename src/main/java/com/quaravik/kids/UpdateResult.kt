package com.quaravik.kids

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the system installer's result and records a failed install
 *  so it is visible for diagnosis. */
class UpdateResult : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status defaults to failure, so an intent without one is recorded as an error.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status != PackageInstaller.STATUS_SUCCESS) {
            val store = Store(ctx)
            val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            // Only failures are written; a later success leaves the earlier error in place.
            store.lastError = "update failed ($status): ${msg ?: ""}"
        }
    }
}
