package com.quaravik.kids

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Live family-control state the enforcer reads every event. Held in memory so
 * enforcement works instantly.
 */
object Guard {
    /** When true, uninstall stays available. */
    val uninstallAllowed = AtomicBoolean(false)
    /** Packages the parent blocked. Read by the accessibility enforcer. */
    val blocked: AtomicReference<Set<String>> = AtomicReference(emptySet())
}
