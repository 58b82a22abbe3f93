// Stand-in for the cloud server (and the local server app on 8790): routes requests under the base path.
package stubs.cloud

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** Sends each request under [basePath] to the part of [cloud] that answers it; 404 otherwise. */
class CloudDispatcher(private val cloud: CloudStub, private val basePath: String) : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (!path.startsWith("$basePath/")) return Http.error(404, "not_found")
        val route = path.removePrefix(basePath)
        val post = request.method == "POST"
        return when {
            route == "/api/device/pair" && post -> cloud.pairing.pair(request)
            route == "/api/device/ws" -> cloud.link.upgrade(request)
            route == "/api/local/health" -> cloud.local.health()
            route == "/api/local/provider/info" -> cloud.local.info()
            route == "/api/local/provider/pair" && post -> cloud.local.pair(request)
            route.startsWith("/operator/") -> cloud.operator.dispatch(route.removePrefix("/operator/"), request)
            route.startsWith("/files/") -> cloud.content.file(route.removePrefix("/files/"))
            route.startsWith("/api/device/") && cloud.pairing.deviceFor(Http.bearer(request)) == null ->
                Http.error(401, "unauthorized")
            route == "/api/device/manifest" -> cloud.content.manifest(request)
            route.startsWith("/api/device/media/") -> cloud.content.media(route.removePrefix("/api/device/media/"), request)
            route == "/api/device/upload" && post -> cloud.uploads.post(request)
            else -> Http.error(404, "not_found")
        }
    }
}
