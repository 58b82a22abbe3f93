// Stand-in for the Taurus LED controller box the app runs on: UDP discovery (16601), TCP command
// channel (16606), TCP register reads (5200) and the HTTPS terminal service (16674), all on
// 127.0.0.1; no FTP. It keeps what it is sent (brightness, screen config) and answers reads from it.
package com.brirenix.stub.taurus

import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The box with its state. Port 0 picks a free port; the ports in use are [discoveryPort],
 * [commandPort], [registerPort] and [terminalPort].
 */
class TaurusBox(
    discoveryPort: Int = 16601,
    commandPort: Int = 16606,
    registerPort: Int = 5200,
    terminalPort: Int = 16674,
    val sn: String = "TB30STANDIN01",
    val password: String = "SN2008@+",
    val productName: String = "T30",
    val cards: List<BoxCard> = listOf(BoxCard(0, 0, 0, 0, 128, 64), BoxCard(0, 1, 128, 0, 128, 64)),
) : AutoCloseable {
    @Volatile var brightness = 80
    @Volatile var screenConfig: String = initialScreen().toString()
    /** Another client holds the box: logins are refused with `validation: true`. */
    @Volatile var heldByOther = false
    @Volatile var reboots = 0
    @Volatile var appRestarts = 0
    val installed: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    val ftpPassword = "ftp-" + sn.takeLast(4)

    private val command = CommandChannel(commandPort, BoxCommands(this))
    private val registers = RegisterChannel(registerPort, this)
    private val terminal = TerminalService(terminalPort, this)
    private val discovery = DiscoveryChannel(discoveryPort, this)

    val discoveryPort: Int get() = discovery.port
    val commandPort: Int get() = command.port
    val registerPort: Int get() = registers.port
    val terminalPort: Int get() = terminal.port

    fun card(port: Int, index: Int): BoxCard? = cards.firstOrNull { it.port == port && it.index == index }

    private fun initialScreen(): JSONObject {
        val scans = JSONArray(cards.mapIndexed { k, c ->
            JSONObject().put("colIndex", k).put("connectIndex", c.index).put("height", c.height).put("portIndex", c.port)
                .put("rowIndex", 0).put("width", c.width).put("x", c.x).put("xInPort", c.x).put("y", c.y).put("yInPort", c.y)
        })
        return JSONObject().put("screenAttributes", JSONArray().put(JSONObject().put("id", 0).put("orders", JSONArray().put(0))
            .put("portNumber", 1).put("scanInfos", scans).put("screenSource", 1).put("screenType", 1)
            .put("xCount", cards.size).put("xOffset", 0).put("yCount", 1).put("yOffset", 0)))
    }

    override fun close() {
        discovery.close()
        command.close()
        registers.close()
        terminal.close()
    }

    companion object {
        /**
         * Runs the box until the process ends. Arguments, all optional: `discovery=16601`,
         * `command=16606`, `registers=5200`, `terminal=16674`, `sn=…`, `password=…`.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
            val box = TaurusBox(
                options["discovery"]?.toInt() ?: 16601, options["command"]?.toInt() ?: 16606,
                options["registers"]?.toInt() ?: 5200, options["terminal"]?.toInt() ?: 16674,
                options["sn"] ?: "TB30STANDIN01", options["password"] ?: "SN2008@+",
            )
            Runtime.getRuntime().addShutdownHook(Thread { box.close() })
            println("taurus stand-in ${box.sn}: discovery udp ${box.discoveryPort}, command tcp ${box.commandPort}, " +
                "registers tcp ${box.registerPort}, terminal https ${box.terminalPort}")
            CountDownLatch(1).await()
        }
    }
}
