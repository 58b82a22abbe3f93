package com.brirenix.android

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.brirenix.android.core.CrashLoopGuard
import com.brirenix.android.core.CrashReport
import com.brirenix.android.core.CrashStore
import com.brirenix.android.core.PendingCrashReports
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** The rules crash reporting rests on: the crash-loop window, marking only what was sent, exit-reason import. */
@RunWith(RobolectricTestRunner::class)
class CrashRulesTest {
    private var now = 0L
    private val store = CrashStore(Files.createTempDirectory("crash").toFile(), { now })

    private fun crashAt(ms: Long, kind: String = "java", log: List<String> = emptyList()) =
        store.write(CrashReport(CrashStore.newId(ms, kind), kind, ms, "0.19.0", "сбой", "стек", logTail = log))

    @Test
    fun loopPausesForHalfAnHourAfterThreeCrashesWithinTenMinutes() {
        val guard = CrashLoopGuard(store, { now })
        listOf(0L, 6, 12).forEach { crashAt(it * MINUTE_MS) }
        now = 12 * MINUTE_MS
        assertFalse(guard.paused())
        crashAt(14 * MINUTE_MS)
        now = 14 * MINUTE_MS
        assertTrue(guard.paused())
        now = 43 * MINUTE_MS
        assertTrue(guard.paused())
        now = 44 * MINUTE_MS
        assertFalse(guard.paused())
    }

    @Test
    fun reportIsMarkedOnlyOnceAllItsPartsWentOut() {
        crashAt(MINUTE_MS, log = listOf("строка журнала"))
        val sent = ArrayList<String>()
        var accept = 1
        val send = PendingCrashReports(store) { _, msg -> (accept-- > 0).also { if (it) sent += msg } }
        send()
        assertEquals(1, store.pending().size)
        accept = 10
        send()
        assertTrue(store.pending().isEmpty())
        assertEquals(listOf("[1/2]", "[1/2]", "[2/2]"), sent.map { it.substringBefore(' ') })
    }

    @Test
    fun exitReasonsAreImportedOnceWithoutDuplicatingJavaCrashes() {
        val app = RuntimeEnvironment.getApplication()
        val am = app.getSystemService(ActivityManager::class.java)
        val trace = "\"main\" prio=5 tid=1 Blocked\n  at Player.draw(Player.kt:10)\n\n\"other\" tid=2\n"
        fun exit(reason: Int, at: Long, trace: String? = null) = shadowOf(am).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(at).setDescription("причина $reason")
                .apply { trace?.let { setTraceInputStream(it.byteInputStream()) } }.build(),
        )
        exit(ApplicationExitInfo.REASON_ANR, 10 * MINUTE_MS, trace)
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, 20 * MINUTE_MS)
        exit(ApplicationExitInfo.REASON_INITIALIZATION_FAILURE, 30 * MINUTE_MS)
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 40 * MINUTE_MS)
        crashAt(30 * MINUTE_MS - 5_000)
        val import = ExitReasonImport(am, app.packageName, store, listOf("прошлый запуск"))
        import()
        import()
        val imported = store.all().filter { it.kind != "java" }
        assertEquals(listOf("anr", "low_memory"), imported.map { it.kind })
        assertEquals("\"main\" prio=5 tid=1 Blocked\n  at Player.draw(Player.kt:10)", imported[0].detail)
        assertEquals(listOf("прошлый запуск"), imported[0].logTail)
    }

    private companion object {
        const val MINUTE_MS = 60_000L
    }
}
