// Stand-in for the cloud server (or, on 8790 under /cloud, the local server app), started as a process.
@file:JvmName("CloudStubMain")

package stubs.cloud

import java.io.File

/**
 * `main(port [basePath [contentDir [pairCode...]]])`: port 0 = a free one, basePath defaults to
 * `/cloud` (then it also answers local-server discovery on UDP 8791 and starts as a fresh install,
 * not yet set up), contentDir to `cloud-content`. Prints the base URL, then serves until SIGTERM/Ctrl-C.
 */
fun main(args: Array<String>) {
    val base = args.getOrElse(1) { "/cloud" }
    val cloud = CloudStub(File(args.getOrElse(2) { "cloud-content" }), base, setupDone = base.trimEnd('/') != "/cloud")
    args.drop(3).forEach { cloud.pairing.addPairCode(it) }
    cloud.start(args.getOrElse(0) { "0" }.toInt())
    // As the local server app (/cloud), it also answers discovery on UDP 8791.
    if (cloud.basePath == "/cloud") cloud.startDiscovery(8791, "0.0.0.0")
    Runtime.getRuntime().addShutdownHook(Thread(cloud::shutdown))
    println(cloud.baseUrl)
    Thread.sleep(Long.MAX_VALUE)
}
