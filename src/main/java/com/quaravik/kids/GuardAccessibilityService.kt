package com.quaravik.kids

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

/**
 * Sends the child home from any app the parent blocked, and keeps the uninstall /
 * device-admin deactivation screens for this app unreachable.
 */
class GuardAccessibilityService : AccessibilityService() {

    private var lastToastAt = 0L
    private var lastToastPkg = ""

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Seed from the cached list before the first event, so a restart after a crash
        // can't open a window where a blocked app slips through.
        if (Guard.blocked.get().isEmpty()) Guard.blocked.set(Store(this).lastPackages)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        // A new Store is built for every event.
        if (!Store(this).enrolled) return
        val pkg = event.packageName?.toString() ?: return

        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // 1. Blocked apps go home; protected packages (launcher, Settings,
            //    installers) are never blocked.
            if (pkg in Guard.blocked.get() && pkg !in AppInventory.protectedPackages(this)) {
                performGlobalAction(GLOBAL_ACTION_HOME)
                // Toast at most once every 4 s for the same package.
                val now = System.currentTimeMillis()
                // Same package at 0 s and 3 s shows one toast; a different package toasts at once.
                if (pkg != lastToastPkg || now - lastToastAt > 4000) {
                    lastToastPkg = pkg
                    lastToastAt = now
                    Toast.makeText(
                        this,
                        "${AppInventory.label(this, pkg)} is blocked by your parent",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Skips the uninstall guard for this event.
                return
            }
        }

        // 2. Uninstall guard (family control).
        if (Guard.uninstallAllowed.get()) return
        // Substring match on the package name: any package containing "settings" or
        // "packageinstaller" is checked.
        val isSettingsOrInstaller = pkg.contains("settings") || pkg.contains("packageinstaller")
        if (!isSettingsOrInstaller) return
        val root = rootInActiveWindow ?: return
        // Lowercased so the phrase checks below ignore case.
        val text = collectText(root).lowercase()
        val isUs = "family guard" in text
        // Uninstall needs this app's name on screen. Deactivate also matches generic device-admin
        // wording.
        val uninstall = ("uninstall" in text) && isUs
        val deactivate = ("deactivate" in text || "turn off" in text || "disable" in text) &&
            ("device admin" in text || "admin app" in text || isUs)
        if (uninstall || deactivate) {
            // Back leaves the screen, then Home moves off Settings.
            performGlobalAction(GLOBAL_ACTION_BACK)
            performGlobalAction(GLOBAL_ACTION_HOME)
        }
    }

    private fun collectText(node: AccessibilityNodeInfo?): String {
        if (node == null) return ""
        val sb = StringBuilder()
        node.text?.let { sb.append(it).append(' ') }
        node.contentDescription?.let { sb.append(it).append(' ') }
        // Walks the whole tree recursively; a null child adds nothing.
        for (i in 0 until node.childCount) sb.append(collectText(node.getChild(i)))
        return sb.toString()
    }

    override fun onInterrupt() {}
}
