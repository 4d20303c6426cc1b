package com.quaravik.kids

import android.content.Context

/**
 * Last-resort crash capture without a third-party SDK.
 *
 * Chains a handler that writes the stack into Store.lastError before the process
 * dies. The value rides out on the next check-in.
 */
object CrashLog {
    @Volatile private var store: Store? = null

    fun install(ctx: Context) {
        // Application context, so the handler doesn't keep an Activity alive.
        val installed = Store(ctx.applicationContext)
        store = installed
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                // Capped at 12 frames to keep the stored value short.
                val trace = e.stackTrace.take(12).joinToString("\n") { "  at $it" }
                installed.lastError = "crash in ${thread.name}: ${e.javaClass.name}: ${e.message}\n$trace"
            } catch (_: Exception) {
            }
            // Always chained, even if the write failed, so the previous handler's crash handling
            // still runs.
            previous?.uncaughtException(thread, e)
        }
    }

    /** Best-effort breadcrumbs for failures that are caught and never reach a handler. */
    fun note(msg: String) {
        // Does nothing until install() has set store.
        try { store?.lastError = msg } catch (_: Exception) {}
    }
}
