/*
 * Wraps the private "guard" SharedPreferences file in typed properties, so every read goes to the
 * preferences and every write is queued with apply, except lastError. Missing keys read as empty,
 * false or zero, never null. Provisioning fills the pending fields, enrollment copies them into
 * server and credential, and enrolled checks those two.
 */
package com.quaravik.kids

import android.content.Context
import android.content.SharedPreferences

class Store(ctx: Context) {
    /**
     * Every Store instance opens the same named file, so instances made in different components
     * see each other's writes.
     */
    private val sp = ctx.getSharedPreferences("guard", Context.MODE_PRIVATE)
    var server: String
        get() = sp.getString("server", "") ?: ""
        set(v) = sp.edit().putString("server", v).apply()
    var deviceId: String
        get() = sp.getString("device_id", "") ?: ""
        set(v) = sp.edit().putString("device_id", v).apply()
    /**
     * Empty until enrollment succeeds; enrolled needs both this and server to be non-empty.
     */
    var credential: String
        get() = sp.getString("cred", "") ?: ""
        set(v) = sp.edit().putString("cred", v).apply()
    var childName: String
        get() = sp.getString("name", "") ?: ""
        set(v) = sp.edit().putString("name", v).apply()
    /** True once we hold a credential and a server origin. */
    val enrolled: Boolean get() = credential.isNotEmpty() && server.isNotEmpty()

    // Cached policy.
    var lastKill: Boolean
        get() = sp.getBoolean("kill", false)
        set(v) = sp.edit().putBoolean("kill", v).apply()
    /**
     * The set returned by getStringSet must not be changed in place; assign a new set instead.
     */
    var lastPackages: Set<String>
        get() = sp.getStringSet("pkgs", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("pkgs", v).apply()
    var lastAppsHash: String
        get() = sp.getString("apps_hash", "") ?: ""
        set(v) = sp.edit().putString("apps_hash", v).apply()
    var allowHosts: Set<String>
        get() = sp.getStringSet("allow_hosts", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("allow_hosts", v).apply()
    var allowIps: Set<String>
        get() = sp.getStringSet("allow_ips", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("allow_ips", v).apply()

    /**
     * Enrollment fills this in, and finishSetup passes it to Lockdown.enforce, so it is empty on
     * the first setup run.
     */
    var privateDns: String
        get() = sp.getString("private_dns", "") ?: ""
        set(v) = sp.edit().putString("private_dns", v).apply()
    var suspended: Set<String>
        get() = sp.getStringSet("suspended", emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet("suspended", v).apply()
    var dnsApplied: Boolean
        get() = sp.getBoolean("dns_applied", false)
        set(v) = sp.edit().putBoolean("dns_applied", v).apply()
    /**
     * Uses commit instead of apply, so the error is written to disk before onReceive in
     * UpdateResult returns.
     */
    var lastError: String
        get() = sp.getString("last_error", "") ?: ""
        set(v) { sp.edit().putString("last_error", v).commit() }

    /** Admin code stashed at provisioning time, redeemed once setup finishes. */
    var pendingServer: String
        get() = sp.getString("pending_server", "") ?: ""
        set(v) = sp.edit().putString("pending_server", v).apply()
    /**
     * Set to empty once redeemed, which redeemPending reads as nothing left to do.
     */
    var pendingCode: String
        get() = sp.getString("pending_code", "") ?: ""
        set(v) = sp.edit().putString("pending_code", v).apply()

    /**
     * Reads 0 when never written.
     */
    var updateCheckedAt: Long
        get() = sp.getLong("update_checked_at", 0L)
        set(v) = sp.edit().putLong("update_checked_at", v).apply()
    var apkTag: String
        get() = sp.getString("apk_tag", "") ?: ""
        set(v) = sp.edit().putString("apk_tag", v).apply()

    /**
     * Clears every key, including the credential and pending code, so enrolled turns false; apply
     * writes this in the background.
     */
    fun clear() = sp.edit().clear().apply()
}
