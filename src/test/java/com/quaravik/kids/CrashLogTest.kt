package com.quaravik.kids

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    companion object {
        val seen = mutableListOf<Throwable>()

        /** Stands before the handler that the Application installs. */
        @BeforeClass @JvmStatic
        fun previousHandler() = Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
    }

    @Test
    fun uncaughtCrashIsStoredAndChained() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("Family Guard", app.applicationInfo.loadLabel(app.packageManager).toString())
        val boom = IllegalStateException("boom")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), boom)
        assertTrue(Store(app).lastError.startsWith("crash in worker: java.lang.IllegalStateException: boom\n  at "))
        assertSame(boom, seen.single())
    }
}
