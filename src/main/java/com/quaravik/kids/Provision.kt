package com.quaravik.kids

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object Provision {
    /** Stash server/code the provisioning payload carried; persisted for the
     *  deferred enrollment. */
    fun remember(ctx: Context, intent: Intent?) {
        val extras: PersistableBundle? =
            if (Build.VERSION.SDK_INT >= 33)
                // API 33 added the typed overload; older releases need the deprecated untyped
                // call.
                intent?.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle::class.java)
            else @Suppress("DEPRECATION")
                intent?.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
        val server = extras?.getString("server") ?: ""
        val code = extras?.getString("code") ?: ""
        // Both values are needed to enroll; a payload missing either leaves the stored pending
        // pair untouched.
        if (server.isNotEmpty() && code.isNotEmpty()) {
            val store = Store(ctx)
            store.pendingServer = server
            store.pendingCode = code
        }
    }

    /** Apply lockdown with the stored DNS, then redeem the pending code in
     *  the background. */
    fun finishSetup(ctx: Context) {
        Lockdown.enforce(ctx, Store(ctx).privateDns)
        // Enrollment does network calls, so it runs off the caller's thread and the activity can
        // finish at once.
        CoroutineScope(Dispatchers.IO).launch { redeemPending(ctx) }
    }

    /** Redeem the admin-issued code for a credential, retrying with backoff
     *  (capped at two minutes); gives up on an invalid or expired code. */
    suspend fun redeemPending(ctx: Context) {
        val store = Store(ctx)
        // Already enrolled only restarts the VPN; no pending code means nothing to redeem.
        if (store.enrolled || store.pendingCode.isEmpty()) {
            if (store.enrolled) GuardVpnService.start(ctx)
            return
        }
        // Backoff doubles per failure: 5s, 10s, 20s, 40s, 80s, then stays at 120s.
        var backoff = 5_000L
        while (!store.enrolled) {
            try {
                val model = "${Build.MANUFACTURER} ${Build.MODEL}"
                val r = Api.enroll(store.pendingServer, store.pendingCode, model)
                // Pending code is cleared last so an interruption mid-write leaves it redeemable
                // on the next call.
                store.server = store.pendingServer; store.deviceId = r.deviceId
                store.childName = r.name; store.credential = r.credential
                store.privateDns = r.privateDns; store.pendingCode = ""
                // Apply lockdown now that we have the child's baseline DNS.
                Lockdown.enforce(ctx, r.privateDns)
                GuardVpnService.start(ctx)
                return
            } catch (e: Exception) {
                CrashLog.note("enroll: ${e.message}")
                // Matched on the message text, so a change in the server's wording turns this into
                // endless retries.
                if (e.message?.contains("invalid or expired") == true) return
                delay(backoff); backoff = minOf(backoff * 2, 120_000L)
            }
        }
    }
}
