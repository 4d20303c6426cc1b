package com.quaravik.kids

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings

/** The device-owner lockdown: always-on VPN, Private DNS and the hidden launcher entry. */
object Lockdown {

    private fun dpm(ctx: Context) = ctx.getSystemService(DevicePolicyManager::class.java)!!
    private fun admin(ctx: Context) = ComponentName(ctx, AdminReceiver::class.java)

    fun isDeviceOwner(ctx: Context): Boolean = dpm(ctx).isDeviceOwnerApp(ctx.packageName)

    /** Device owner only; failures are noted, never thrown. */
    fun enforce(ctx: Context, privateDns: String) {
        if (!isDeviceOwner(ctx)) return
        val dpm = dpm(ctx)
        try {
            dpm.setAlwaysOnVpnPackage(admin(ctx), ctx.packageName, true)
        } catch (e: Exception) {
            CrashLog.note("always-on: ${e.message}")
        }
        if (privateDns.isNotEmpty()) try {
            Store(ctx).dnsApplied = dpm.setGlobalPrivateDnsModeSpecifiedHost(admin(ctx), privateDns) ==
                DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR
        } catch (e: Exception) {
            CrashLog.note("private dns: ${e.message}")
        }
        setIconVisible(ctx, false)
    }

    fun setIconVisible(ctx: Context, visible: Boolean) {
        ctx.packageManager.setComponentEnabledSetting(
            ComponentName(ctx.packageName, "${ctx.packageName}.Launcher"),
            if (visible) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    /** Private DNS mode ("off", "opportunistic", "hostname") and host as the system holds them. */
    fun currentPrivateDns(ctx: Context): Pair<String?, String?> = Pair(
        Settings.Global.getString(ctx.contentResolver, "private_dns_mode"),
        Settings.Global.getString(ctx.contentResolver, "private_dns_specifier"),
    )

    fun alwaysOnIsUs(ctx: Context): Boolean = try {
        dpm(ctx).getAlwaysOnVpnPackage(admin(ctx)) == ctx.packageName
    } catch (_: SecurityException) { false }

    /** A VPN network is up besides ours (one VPN network is ours while [vpnUp]). */
    fun foreignVpn(ctx: Context, vpnUp: Boolean): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        @Suppress("DEPRECATION")
        val vpns = cm.allNetworks.count { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
        return vpns > (if (vpnUp) 1 else 0)
    }
}
