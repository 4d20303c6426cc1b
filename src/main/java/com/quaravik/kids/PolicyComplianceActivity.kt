package com.quaravik.kids

import android.app.Activity
import android.os.Bundle

/**
 * Stashes the provisioning payload, runs the deferred setup and finishes
 * with RESULT_OK.
 */
class PolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stash before setup so finishSetup can find the pending code.
        Provision.remember(this, intent)
        Provision.finishSetup(applicationContext)
        // RESULT_OK is set whether or not the payload carried a code.
        setResult(RESULT_OK)
        finish()
    }
}
