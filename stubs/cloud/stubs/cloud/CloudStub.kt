// Stand-in for the cloud server the device pairs with, and (base path /cloud, port 8790) for the local server app.
package stubs.cloud

import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.MockWebServer

/**
 * A cloud server on 127.0.0.1 serving under [basePath] (e.g. "" or "/cloud"):
 *  - `POST /api/device/pair` ([pairing]): codes given with [Pairing.addPairCode];
 *  - `/api/device/ws` ([link]): welcome, pong, time_sync, play_log_ack; operator commands;
 *    what the device sent is in [DeviceLink.inbox];
 *  - `/api/device/manifest`, `/api/device/media/<id>`, `/files/<name>` ([content], a folder:
 *    see [ContentFolder]); `/api/device/upload` ([uploads]);
 *  - `/api/local/...` ([local]); operator HTTP `/operator/...` ([operator]).
 * The `/api/device/...` routes except pair need the bearer of a paired device (401 otherwise).
 */
class CloudStub(
    contentDir: File,
    basePath: String = "",
    name: String = "Cloud stand-in",
    setupDone: Boolean = true,
) {
    val basePath = basePath.trimEnd('/')
    private val server = MockWebServer()
    val content = ContentFolder(contentDir)
    val pairing = Pairing()
    val link = DeviceLink(pairing, content::manifestVersion)
    val uploads = Uploads(content)
    val local = LocalServer(pairing, { baseUrl }, name, setupDone)
    val operator = OperatorRoutes(pairing, link, uploads, local)

    /** `http://127.0.0.1:<port><basePath>`; valid after [start]. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}$basePath"

    /** Listens on 127.0.0.1:[port] (0 = a free port). */
    fun start(port: Int = 0): CloudStub {
        server.dispatcher = CloudDispatcher(this, this.basePath)
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** Answers local-server discovery on UDP [host]:[port] (0 = a free port). */
    var discovery: LocalDiscovery? = null
        private set

    fun startDiscovery(port: Int = 0, host: String = "127.0.0.1"): LocalDiscovery =
        LocalDiscovery({ baseUrl }, local.name, port, host).also { discovery = it }

    /** Closes the device socket and stops listening. */
    fun shutdown() {
        discovery?.close()
        link.close(1001, "shutdown")
        server.shutdown()
    }
}
