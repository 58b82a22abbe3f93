/*
 * Follows crash reports through the running app. An uncaught exception on a worker thread is
 * stored with its kind, thread and log tail. After pairing, the report goes out as log messages
 * and is marked reported. A third crash in a row blocks the player from being brought to the
 * front.
 */
package com.brirenix.android

import com.brirenix.android.cloud.PlayerFront
import java.nio.file.Files
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import stubs.cloud.CloudStub

/** Crash reports as the app joins them: stored on an uncaught exception, sent once connected. */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    private val h = AppHarness()

    @After
    fun stop() = h.close()

    /**
     * join returns only after the thread has died, and the uncaught-exception handler runs on that
     * thread before it ends, so the report exists by the next line.
     */
    private fun crash(text: String) = thread(name = "worker") { throw IllegalStateException(text) }.join()

    @Test
    fun crashIsStoredThenSentAsLogAfterTheNextConnectAndMarked() {
        // Logged before the crash, so it must appear in the report's log tail.
        AppLog.i("BrireNix", "перед сбоем")
        crash("сбой для проверки")
        val report = h.app.crashStore.pending().single()
        assertEquals("java", report.kind)
        assertEquals("worker", report.thread)
        assertTrue(report.logTail.any { it.endsWith("I/BrireNix: перед сбоем") })

        val cloud = CloudStub(Files.createTempDirectory("cloud").toFile()).start()
        try {
            val code = cloud.pairing.newPairCode("Экран 1")
            assertEquals(200, h.call("POST", "/api/pair", """{"code":"$code","server_url":"${cloud.baseUrl}"}""").first)
            // The head message carries the exception text at level error. The log lines from
            // before the crash come as a separate message.
            val head = cloud.link.inbox.awaitLog(10_000) { it.getString("message").contains("сбой для проверки") }
            assertNotNull(head)
            assertEquals("error", head!!.getString("level"))
            assertNotNull(cloud.link.inbox.awaitLog(10_000) { it.getString("message").contains("журнал перед сбоем") })
            // The report leaves pending only after its messages are out.
            h.pumpUntil { h.app.crashStore.pending().isEmpty() }
            assertTrue(h.app.crashStore.all().single().reported)
        } finally {
            cloud.shutdown()
        }
    }

    @Test
    fun threeCrashesInTenMinutesPauseAutoStart() {
        // Overlay permission is granted and the activity paused, with earlier starts cleared, so
        // any activity start the tick makes can be seen.
        ShadowSettings.setCanDrawOverlays(true)
        h.activity.pause()
        shadowOf(h.app).clearNextStartedActivities()
        // Two crashes still let a tick start the activity.
        repeat(2) { crash("сбой $it") }
        PlayerTicks(h.app).run()
        assertNotNull(shadowOf(h.app).nextStartedActivity)
        crash("сбой 2")
        assertEquals(PlayerFront.Blocked.CRASH_LOOP, h.app.front.blocked())
        PlayerTicks(h.app).run()
        // After the third crash, the tick starts nothing.
        assertNull(shadowOf(h.app).nextStartedActivity)
    }
}
