package com.quaravik.kids

import android.content.Context
import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.net.InetAddress

/**
 * Holds the always-on VPN slot. While the parent pauses the internet (Store.lastKill) the
 * tunnel takes all traffic, which is dropped, but the allowed hosts' addresses and our own.
 */
class GuardVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /** Every start rebuilds the tunnel from the Store as it is now. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val store = Store(this)
        try {
            val b = Builder().addAddress("10.111.0.1", 32)
            if (store.lastKill) {
                b.addAddress("fd00:111::1", 128).addRoute("0.0.0.0", 0).addRoute("::", 0)
                b.addDisallowedApplication(packageName)
                // Older releases cannot carve addresses out of the routes.
                if (Build.VERSION.SDK_INT >= 33) store.allowIps.forEach {
                    val ip = InetAddress.getByName(it)
                    b.excludeRoute(IpPrefix(ip, ip.address.size * 8))
                }
            }
            val next = b.establish()
            close()
            tun = next
        } catch (e: Exception) {
            CrashLog.note("vpn: ${e.message}")
        }
        return START_STICKY
    }

    override fun onRevoke() {
        close()
        stopSelf()
    }

    override fun onDestroy() {
        close()
        instance = null
        super.onDestroy()
    }

    private fun close() {
        try { tun?.close() } catch (_: Exception) {}
        tun = null
    }

    companion object {
        @Volatile var instance: GuardVpnService? = null
            private set

        fun start(ctx: Context) {
            ctx.startService(Intent(ctx, GuardVpnService::class.java))
        }

        fun isUp(): Boolean = instance?.tun != null
    }
}
