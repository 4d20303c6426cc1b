package com.quaravik.kids

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.telecom.TelecomManager
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

object AppInventory {

    /** Cached once per process: Home launchers + Settings + installers + the guard. */
    @Volatile private var protectedCache: Set<String>? = null

    data class App(val pkg: String, val label: String, val system: Boolean)

    // Never offered for blocking: must stay reachable for the child (the accessibility
    // service enforces this too, so a bad block list can't lock them out of Home).
    fun protectedPackages(ctx: Context): Set<String> = protectedCache ?: run {
        val pm = ctx.packageManager
        val set = mutableSetOf(
            ctx.packageName,
            "com.android.settings",
            "com.android.systemui",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.vending",
        )
        // Include all installed HOME launchers.
        val home = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
        )
        /**
         * Every package with a HOME activity is added, not just the current default launcher.
         */
        home.forEach { set.add(it.activityInfo.packageName) }
        // And the default DIALER — never block the in-call app.
        try {
            val telecom = ctx.getSystemService(TelecomManager::class.java)
            telecom?.defaultDialerPackage?.let { set.add(it) }
        } catch (_: Exception) {}
        protectedCache = set
        return set
    }

    fun list(ctx: Context): List<App> {
        val pm = ctx.packageManager
        val protected = protectedPackages(ctx)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val seen = HashSet<String>()
        val out = ArrayList<App>()
        for (ri in pm.queryIntentActivities(launcher, 0)) {
            val pkg = ri.activityInfo.packageName
            // seen.add is false for a package already listed, so an app with several launcher
            // activities appears once.
            if (pkg in protected || !seen.add(pkg)) continue
            val ai = ri.activityInfo.applicationInfo
            val label = try { ai.loadLabel(pm).toString() } catch (_: Exception) { pkg }
            val system = (ai.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
            out.add(App(pkg, label, system))
        }
        // Sorting by package keeps the order stable across queries, so hash() gives the same
        // result for the same apps.
        out.sortBy { it.pkg }
        return out
    }

    /** Stable fingerprint of a list. */
    fun hash(apps: List<App>): String {
        val md = MessageDigest.getInstance("SHA-256")
        apps.forEach { md.update("${it.pkg}|${it.label}|${it.system}\n".toByteArray()) }
        // Keeps the first 8 of 32 digest bytes, giving 16 hex characters. A label change alone
        // changes the fingerprint.
        return md.digest().take(8).joinToString("") { "%02x".format(it) }
    }

    /** Base64 PNG of the app icon. */
    fun iconPng(ctx: Context, pkg: String): String? = try {
        val d = ctx.packageManager.getApplicationIcon(pkg)
        // Always drawn at 48x48 pixels, whatever the screen density.
        val bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, 48, 48); d.draw(Canvas(bmp))
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // The PNG bytes are already in out, so the bitmap can be freed before encoding.
        bmp.recycle()
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (_: Exception) { null }

    fun label(ctx: Context, pkg: String): String = try {
        val pm = ctx.packageManager
        pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString()
    } catch (_: Exception) { pkg }
}
