package com.quaravik.kids

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.PersistableBundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.quaravik.kids.stubs.FamilyServer
import com.quaravik.kids.stubs.TunnelShadow
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The app's jobs as Robolectric starts them, against the stand-in family server. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    companion object {
        val crashes = mutableListOf<Throwable>()

        /** Stands before the crash handlers that the Application installs. */
        @BeforeClass @JvmStatic
        fun previousHandler() = Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    }

    private val server = FamilyServer(0)
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = Store(ctx)
    private val pm = shadowOf(ctx.packageManager)
    private val launcher = ComponentName(ctx, "com.quaravik.kids.Launcher")

    @After fun stop() {
        server.stop()
        GuardVpnService.instance?.onDestroy()
    }

    private fun provisioning(action: String, vararg extras: Pair<String, String>) = Intent(action).putExtra(
        DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
        PersistableBundle().apply { extras.forEach { putString(it.first, it.second) } },
    )

    private fun enroll(): String {
        store.pendingServer = server.origin()
        store.pendingCode = server.issueCode("Mia", "")
        runBlocking { Provision.redeemPending(ctx) }
        return store.deviceId
    }

    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(50)
    }

    private fun becomeOwner() = shadowOf(ctx.getSystemService(DevicePolicyManager::class.java))
        .setDeviceOwner(ComponentName(ctx, AdminReceiver::class.java))

    private fun startVpn() = Robolectric.buildService(GuardVpnService::class.java).create().startCommand(0, 1).get()

    private fun startedServices() = generateSequence { shadowOf(ctx).nextStartedService?.component?.className }.toList()

    private fun install(pkg: String, label: String, category: String) {
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        pm.setApplicationIcon(pkg, ColorDrawable(Color.GREEN))
        val activity = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
    }

    private fun reported(part: String) = JSONObject(server.reported(store.deviceId)).getJSONObject(part)

    private fun windowOf(pkg: String) = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }

    @Test
    fun uncaughtCrashIsStoredAndChained() {
        assertEquals("Family Guard", ctx.applicationInfo.loadLabel(ctx.packageManager).toString())
        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), boom)
        assertTrue(store.lastError.startsWith("crash in worker: java.lang.IllegalStateException: boom\n  at "))
        assertSame(boom, crashes.single())
    }

    @Test
    fun provisioningThenComplianceEnrolls() {
        val code = server.issueCode("Mia", "dns.family.test")
        val mode = Robolectric.buildActivity(ProvisioningModeActivity::class.java, provisioning(
            DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, "server" to server.origin(), "code" to code)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(mode).resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(mode).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        assertEquals(server.origin() to code, store.pendingServer to store.pendingCode)

        val compliance = Robolectric.buildActivity(PolicyComplianceActivity::class.java,
            Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).resultCode)
        await { store.pendingCode.isEmpty() }
        assertEquals(listOf(server.origin(), "Mia", "dns.family.test", ""),
            listOf(store.server, store.childName, store.privateDns, store.pendingCode))
        assertTrue(store.credential.isNotEmpty() && server.reported(store.deviceId) != null)
    }

    @Test
    fun invalidCodeStopsButADownServerKeepsRetrying() = runBlocking {
        store.pendingServer = server.origin()
        store.pendingCode = "not-a-code"
        withTimeout(5_000) { Provision.redeemPending(ctx) }
        assertFalse(store.enrolled)
        assertTrue(store.lastError.contains("410: invalid or expired code"))

        server.stop()
        val retried = try { withTimeout(1_000) { Provision.redeemPending(ctx) }; false } catch (_: TimeoutCancellationException) { true }
        assertTrue(retried)
    }

    @Test
    fun payloadWithoutCodeKeepsThePendingPair() {
        store.pendingServer = "http://kept"
        store.pendingCode = "kept"
        Provision.remember(ctx, provisioning(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, "server" to server.origin()))
        assertEquals("http://kept" to "kept", store.pendingServer to store.pendingCode)
    }

    @Test
    fun lockdownOnlyAsDeviceOwner() {
        Lockdown.enforce(ctx, "dns.family.test")
        val before = Checkin.health(ctx, false, emptyList())
        assertEquals(listOf(false, "opportunistic", ""), listOf(before["always_on"], before["private_dns_mode"], before["private_dns_host"]))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, ctx.packageManager.getComponentEnabledSetting(launcher))

        becomeOwner()
        Lockdown.enforce(ctx, "dns.family.test")
        assertTrue(store.dnsApplied)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.packageManager.getComponentEnabledSetting(launcher))
        val after = Checkin.health(ctx, false, emptyList())
        assertEquals(listOf(true, true, "hostname", "dns.family.test"),
            listOf(after["device_owner"], after["always_on"], after["private_dns_mode"], after["private_dns_host"]))
    }

    @Test
    fun foreignVpnIsAVpnNetworkBesidesOurs() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        assertFalse(Lockdown.foreignVpn(ctx, false))
        val vpn = ShadowNetwork.newInstance(99)
        shadowOf(cm).addNetwork(vpn, cm.activeNetworkInfo)
        shadowOf(cm).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        assertTrue(Lockdown.foreignVpn(ctx, false))
        assertFalse(Lockdown.foreignVpn(ctx, true))
    }

    @Test
    fun bootSchedulesTheCheckinResumesSetupAndStartsTheVpn() {
        val jobs = ctx.getSystemService(JobScheduler::class.java)!!
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(jobs.getPendingJob(1))

        store.pendingServer = server.origin()
        store.pendingCode = server.issueCode("Mia", "")
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        await { store.enrolled }
        assertTrue(store.enrolled)
        assertEquals(15 * 60_000L, jobs.getPendingJob(1)!!.intervalMillis)
        assertNotNull(jobs.getPendingJob(2))

        startedServices()
        ShadowVpnService.setPrepareResult(null)
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf(GuardVpnService::class.java.name), startedServices())
    }

    @Test
    fun checkinReportsHealthAndSendsTheAppListWhenItChanged() {
        install("com.example.game", "Game", Intent.CATEGORY_LAUNCHER)
        install("com.android.settings", "Settings", Intent.CATEGORY_LAUNCHER)
        enroll()
        Checkin.run(ctx)
        val health = reported("health")
        assertEquals(listOf(false, false, "opportunistic", ""),
            listOf("vpn_up", "device_owner", "private_dns_mode", "last_error").map { health.get(it) })
        val apps = reported("apps").getJSONArray("apps")
        assertEquals(listOf("com.example.game", "Game"), apps.getJSONObject(0).let { listOf(it["pkg"], it["label"]) })
        assertEquals(1, apps.length())
        val icon = apps.getJSONObject(0).getString("icon")

        // A new icon alone leaves the fingerprint, so the list is not sent again.
        pm.setApplicationIcon("com.example.game", ColorDrawable(Color.RED))
        Checkin.run(ctx)
        assertEquals(icon, reported("apps").getJSONArray("apps").getJSONObject(0).getString("icon"))
        install("com.example.chat", "Chat", Intent.CATEGORY_LAUNCHER)
        Checkin.run(ctx)
        assertEquals(2, reported("apps").getJSONArray("apps").length())
    }

    @Test
    fun policyBlocksAppsAndGuardsUninstall() {
        install("com.example.game", "Game", Intent.CATEGORY_LAUNCHER)
        install("com.example.home", "Home", Intent.CATEGORY_HOME)
        AppInventory::class.java.getDeclaredField("protectedCache").apply { isAccessible = true }.set(AppInventory, null)
        val id = enroll()
        server.setPolicy(id, false, listOf("com.example.game", "com.example.home"), false, listOf(), "")
        Checkin.run(ctx)
        val guard = Robolectric.buildService(GuardAccessibilityService::class.java).create().get()
        val actions = shadowOf(guard).globalActionsPerformed
        guard.onAccessibilityEvent(windowOf("com.example.home"))
        assertTrue(actions.isEmpty())
        guard.onAccessibilityEvent(windowOf("com.example.game"))
        assertEquals(listOf(GLOBAL_ACTION_HOME), actions)
        assertEquals("Game is blocked by your parent", ShadowToast.getTextOfLatestToast())

        val screen = AccessibilityNodeInfo.obtain().apply { text = "App info" }
        listOf("Family Guard", "Uninstall").forEach { shadowOf(screen).addChild(AccessibilityNodeInfo.obtain().apply { text = it }) }
        shadowOf(guard).setRootInActiveWindow(screen)
        actions.clear()
        guard.onAccessibilityEvent(windowOf("com.android.settings"))
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), actions)

        server.setPolicy(id, false, listOf(), true, listOf(), "")
        Checkin.run(ctx)
        actions.clear()
        guard.onAccessibilityEvent(windowOf("com.android.settings"))
        assertTrue(actions.isEmpty())
    }

    @Test
    fun pausedInternetRebuildsTheTunnelAroundAllowedHosts() {
        val id = enroll()
        startVpn()
        assertTrue(GuardVpnService.isUp())
        assertEquals(listOf<String>(), TunnelShadow.established.routes)

        server.setPolicy(id, true, listOf(), false, listOf("localhost"), "")
        startedServices()
        Checkin.run(ctx)
        assertTrue(store.lastKill && "127.0.0.1" in store.allowIps)
        assertEquals(listOf(GuardVpnService::class.java.name), startedServices())
        startVpn()
        val tunnel = TunnelShadow.established
        assertEquals(listOf("0.0.0.0/0", "::/0"), tunnel.routes)
        assertTrue("127.0.0.1/32" in tunnel.excluded)
        assertEquals(listOf(ctx.packageName), tunnel.disallowed)
    }

    @Test
    fun forgottenPhoneDropsItsStateAndStopsTheVpn() {
        server.forget(enroll())
        val vpn = startVpn()
        Lockdown.setIconVisible(ctx, false)
        Checkin.run(ctx)
        assertFalse(store.enrolled)
        assertNotNull(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName))
        assertTrue(shadowOf(vpn).isStoppedBySelf)
    }

    @Test
    fun selfUpdateInstallsANewApkOnceAndReportsAFailedInstall() {
        becomeOwner()
        enroll()
        startVpn()
        server.setApk(byteArrayOf(1, 2, 3))
        Checkin.run(ctx)
        val installer = ctx.packageManager.packageInstaller
        assertEquals(1, installer.allSessions.size)
        assertTrue(shadowOf(ctx).broadcastIntents.any { it.component?.className == UpdateResult::class.java.name })
        assertTrue(store.apkTag.isNotEmpty())
        store.updateCheckedAt = 0
        Checkin.run(ctx)
        assertEquals(1, installer.allSessions.size)

        shadowOf(Looper.getMainLooper()).idle()
        store.lastError = "earlier"
        val result = Intent(ctx, UpdateResult::class.java)
        ctx.sendBroadcast(Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("earlier", store.lastError)
        ctx.sendBroadcast(result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "denied"))
        shadowOf(Looper.getMainLooper()).idle()
        Checkin.run(ctx)
        assertEquals("update failed (3): denied", reported("health").getString("last_error"))
    }
}
