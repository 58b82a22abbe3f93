package com.brirenix.android.controller

import com.brirenix.android.core.InMemoryKeyValueStore
import com.brirenix.stub.taurus.TaurusBox
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The output-service watchdog against the taurus stand-in, its command port down. */
class NovaServiceWatchdogTest {
    private val box = TaurusBox(0, 0, 0, 0)
    private val downPort = ServerSocket(0).use { it.localPort }
    private val connector = LocalTaurusConnector(discoveryPort = box.discoveryPort, managementPort = downPort)
    private var now = 0L
    private val logs = ArrayList<String>()

    /** Built as the app builds it, with the box's ports and a test clock; uptime a minute ahead of the clock. */
    private val watchdog = NovaServiceWatchdog(
        { connector.detect() != null }, connector::managementPortOpen,
        NovaServiceWatchdog.terminalRestart({ box.sn }, ControllerSettings(InMemoryKeyValueStore())::getPassword, { emptyList() }, box.terminalPort),
        { _, msg -> logs += msg }, { now - BASE + MINUTE_MS }, { now },
    )

    @After
    fun stop() = box.close()

    private fun tickAt(min: Long): Boolean {
        now = BASE + min * MINUTE_MS
        return watchdog.tick()
    }

    @Test
    fun restartsTheOutputServiceOnceItHasBeenDownLongEnough() {
        assertEquals(false, tickAt(0))
        assertEquals(false, tickAt(2)) // down 2 min, but only 3 min since boot
        assertEquals(true, tickAt(3))
        assertEquals(1, box.appRestarts)
        assertEquals(false, tickAt(12)) // 10 min between attempts
        assertEquals(listOf(true, true), listOf(tickAt(13), tickAt(23)))
        assertEquals(3, box.appRestarts)
        assertEquals(listOf(false, false), listOf(tickAt(33), tickAt(43)))
        assertEquals(3, box.appRestarts)
        assertEquals(1, logs.count { it.endsWith("нужна перезагрузка контроллера по питанию") })
    }

    private companion object {
        const val MINUTE_MS = 60_000L
        const val BASE = 1_700_000_000_000L
    }
}
