package com.quaravik.kids

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Self-update as device owner: installs the server's APK when its tag changed. */
object Updater {
    private const val EVERY = 6 * 3_600_000L

    fun check(ctx: Context) {
        val store = Store(ctx)
        val now = System.currentTimeMillis()
        if (now - store.updateCheckedAt < EVERY) return
        store.updateCheckedAt = now
        try {
            val (apk, tag) = Api.apk(store.server, store.credential, store.apkTag) ?: return
            val installer = ctx.packageManager.packageInstaller
            val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            installer.openSession(id).use { session ->
                session.openWrite("update.apk", 0, apk.size.toLong()).use {
                    it.write(apk)
                    session.fsync(it)
                }
                val result = PendingIntent.getBroadcast(
                    ctx, id, Intent(ctx, UpdateResult::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(result.intentSender)
            }
            store.apkTag = tag
        } catch (e: Exception) {
            CrashLog.note("update: ${e.message}")
        }
    }
}
