package com.quaravik.kids

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import java.net.InetAddress

/**
 * The child phone's self-healing loop. Runs every 15 min (and once soon after
 * scheduling). Restores the enforcement where needed and reports actual state
 * back to the server.
 *
 * Everything here is best-effort: a check-in that dies must still leave the device
 * protected.
 */
class Checkin : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the work goes to its own thread; returning true
        // keeps the job open until jobFinished.
        Thread({
            try {
                run(applicationContext)
            } catch (e: Exception) {
                CrashLog.note("checkin: ${e.message}")
            }
            // false: this run is not retried. The periodic job comes back on its own.
            jobFinished(params, false)
        }, "checkin").start()
        return true
    }

    /**
     * Asks the scheduler to retry if it stops the job early.
     */
    override fun onStopJob(params: JobParameters) = true

    companion object {
        private const val PERIODIC = 1
        private const val NOW = 2

        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            val me = ComponentName(ctx, Checkin::class.java)
            // The periodic job is scheduled only when none is pending, so repeated calls don't
            // restart its 15-minute period.
            if (js.getPendingJob(PERIODIC) == null) {
                js.schedule(
                    JobInfo.Builder(PERIODIC, me)
                        .setPeriodic(15 * 60_000L)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .build()
                )
            }
            // Scheduling the same id again replaces any pending one-shot job. The 30 s override
            // deadline lets it run even without a network.
            js.schedule(
                JobInfo.Builder(NOW, me)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setOverrideDeadline(30_000)
                    .build()
            )
        }

        fun run(ctx: Context) {
            try {
                check(ctx)
            } catch (e: Api.Unenrolled) {
                // The server no longer knows this phone: drop local state and stop guarding.
                Store(ctx).clear()
                Lockdown.setIconVisible(ctx, true) // ungate the launcher so it isn't frozen hidden
                GuardVpnService.instance?.stopSelf()
            }
        }

        private fun check(ctx: Context) {
            val store = Store(ctx)
            if (!store.enrolled) {
                // The token was captured but finishSetup() never completed: resume it.
                if (store.pendingCode.isNotEmpty()) Provision.finishSetup(ctx)
                return
            }
            val deviceOwner = Lockdown.isDeviceOwner(ctx)

            // 1. If the VPN is down: re-assert Private DNS (device owner only), then
            //    try to bring the VPN back up. Device owner starts it with no consent
            //    dialog; otherwise we can only do it while we hold the permission.
            val before = GuardVpnService.isUp()
            if (!before) {
                if (deviceOwner) Lockdown.enforce(ctx, store.privateDns)
                if (deviceOwner || android.net.VpnService.prepare(ctx) == null) {
                    try { GuardVpnService.start(ctx) } catch (e: Exception) {
                        CrashLog.note("start: ${e.message}")
                    }
                    // Gives the service time to come up before isUp() is read again.
                    Thread.sleep(5000)
                }
            }
            val up = GuardVpnService.isUp()

            // 2. Report.
            Api.postHealth(store.server, store.credential, health(ctx, up, emptyList()))
            applyPolicy(ctx, Api.policy(store.server, store.credential), deviceOwner)

            // The app list goes out only when its fingerprint changed.
            val apps = AppInventory.list(ctx)
            val hash = AppInventory.hash(apps)
            if (hash != store.lastAppsHash) {
                Api.postApps(store.server, store.credential, hash, apps.map { it to AppInventory.iconPng(ctx, it.pkg) })
                store.lastAppsHash = hash
            }

            // 3. Check for updates while we are device owner.
            if (deviceOwner) Updater.check(ctx)
        }

        /** Hands the parent's policy to the enforcer, the Store cache, the DNS lockdown and the VPN. */
        private fun applyPolicy(ctx: Context, p: Policy, deviceOwner: Boolean) {
            val store = Store(ctx)
            Guard.blocked.set(p.packages)
            Guard.uninstallAllowed.set(p.uninstallAllowed)
            store.lastPackages = p.packages
            val ips = p.allowHosts.flatMap { host ->
                try { InetAddress.getAllByName(host).mapNotNull { it.hostAddress } } catch (_: Exception) { emptyList() }
            }.toSet()
            val rebuild = p.kill != store.lastKill || ips != store.allowIps
            store.lastKill = p.kill
            store.allowHosts = p.allowHosts.toSet()
            store.allowIps = ips
            if (p.privateDns.isNotEmpty() && p.privateDns != store.privateDns) {
                store.privateDns = p.privateDns
                if (deviceOwner) Lockdown.enforce(ctx, p.privateDns)
            }
            if (rebuild) GuardVpnService.start(ctx)
        }

        fun health(ctx: Context, vpnUp: Boolean, repaired: List<String>): Map<String, Any?> {
            val dns = Lockdown.currentPrivateDns(ctx)
            val version = try {
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            } catch (_: Exception) { "" }
            return mapOf(
                "version" to version,
                "android" to Build.VERSION.SDK_INT,
                "device_owner" to Lockdown.isDeviceOwner(ctx),
                "vpn_up" to vpnUp,
                "vpn_permission" to (Lockdown.isDeviceOwner(ctx) || android.net.VpnService.prepare(ctx) == null),
                "always_on" to Lockdown.alwaysOnIsUs(ctx),
                "private_dns_mode" to (dns.first ?: "opportunistic"),
                "private_dns_host" to (dns.second ?: ""),
                "foreign_vpn" to Lockdown.foreignVpn(ctx, vpnUp),
                "repaired" to repaired,
                "last_error" to Store(ctx).lastError,
            )
        }
    }
}
