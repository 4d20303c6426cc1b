package com.quaravik.kids

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PersistableBundle
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.quaravik.kids.stubs.FamilyServer

@RunWith(RobolectricTestRunner::class)
class ProvisionTest {
    private val server = FamilyServer(0)
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = Store(ctx)

    @After fun stop() = server.stop()

    private fun provisioning(action: String, vararg extras: Pair<String, String>) = Intent(action).putExtra(
        DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
        PersistableBundle().apply { extras.forEach { putString(it.first, it.second) } },
    )

    @Test
    fun provisioningThenComplianceEnrolls() {
        val code = server.issueCode("Mia", "dns.family.test")
        val mode = Robolectric.buildActivity(ProvisioningModeActivity::class.java,
            provisioning(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE, "server" to server.origin(), "code" to code)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(mode).resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadowOf(mode).resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
        assertEquals(server.origin() to code, store.pendingServer to store.pendingCode)

        val compliance = Robolectric.buildActivity(PolicyComplianceActivity::class.java,
            Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(compliance).resultCode)
        val until = System.currentTimeMillis() + 10_000
        while (store.pendingCode.isNotEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)
        assertEquals(listOf(server.origin(), "Mia", "dns.family.test", ""),
            listOf(store.server, store.childName, store.privateDns, store.pendingCode))
        assertTrue(store.deviceId.isNotEmpty() && store.credential.isNotEmpty())
        assertTrue(server.reported(store.deviceId) != null)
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
}
