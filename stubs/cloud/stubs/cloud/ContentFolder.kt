// Stand-in for the cloud server's content: manifest, media by id and plain files, read from a folder.
package stubs.cloud

import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * The content a server hands out, kept in [dir]:
 *  - `manifest.json`: served as is at `/api/device/manifest`; its `version` is the manifest version,
 *    its ETag the quoted sha256 of the file;
 *  - `media/<id>.<ext>` (any extension, or none): served at `/api/device/media/<id>`, with
 *    `Range: bytes=n-` and `If-Range: "<sha256>"`; uploads are stored here too;
 *  - `files/<name>`: served without auth at `/files/<name>` (e.g. an APK for app_update).
 */
class ContentFolder(val dir: File) {
    private val mediaDir = File(dir, "media")
    private val manifestFile = File(dir, "manifest.json")

    /** Writes `manifest.json`. */
    fun writeManifest(text: String) {
        dir.mkdirs()
        manifestFile.writeText(text)
    }

    /** The `version` of `manifest.json`; 0 when there is none. */
    fun manifestVersion(): Int =
        runCatching { JSONObject(manifestFile.readText()).optInt("version", 0) }.getOrDefault(0)

    /** Stores [data] as media [id] (`media/<id>.<ext>`); returns what a manifest item needs. */
    @Synchronized
    fun putMedia(id: Long, ext: String, data: ByteArray): MediaInfo {
        mediaFile(id.toString())?.delete()
        mediaDir.mkdirs()
        File(mediaDir, if (ext.isEmpty()) "$id" else "$id.$ext").writeBytes(data)
        return MediaInfo(id, sha256Hex(data), data.size.toLong())
    }

    /** One more than the largest numeric media id. */
    @Synchronized
    fun nextMediaId(): Long =
        (mediaDir.listFiles().orEmpty().mapNotNull { it.name.substringBefore('.').toLongOrNull() }.maxOrNull() ?: 0) + 1

    /** GET /api/device/manifest: 200 with ETag, 304 when If-None-Match equals it, 404 without a manifest. */
    fun manifest(request: RecordedRequest): MockResponse {
        if (!manifestFile.isFile) return Http.error(404, "no_manifest")
        val data = manifestFile.readBytes()
        val etag = "\"${sha256Hex(data)}\""
        if (request.getHeader("If-None-Match") == etag) return MockResponse().setResponseCode(304).setHeader("ETag", etag)
        return Http.bytes(200, data, "application/json; charset=utf-8").setHeader("ETag", etag)
    }

    /** GET /api/device/media/<id>: 200 whole, 206 from `Range: bytes=n-`, 416 when n ≥ size. */
    fun media(id: String, request: RecordedRequest): MockResponse {
        val data = mediaFile(id)?.readBytes() ?: return Http.error(404, "not_found")
        val sha = sha256Hex(data)
        val ifRange = request.getHeader("If-Range")
        val start = request.getHeader("Range")?.let { Regex("""bytes=(\d+)-""").find(it) }
            ?.groupValues?.get(1)?.toLongOrNull()?.takeIf { ifRange == null || ifRange == "\"$sha\"" }
            ?: return Http.bytes(200, data).setHeader("ETag", "\"$sha\"")
        if (start >= data.size) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${data.size}")
        }
        return Http.bytes(206, data.copyOfRange(start.toInt(), data.size)).setHeader("ETag", "\"$sha\"")
            .setHeader("Content-Range", "bytes $start-${data.size - 1}/${data.size}")
    }

    /** GET /files/<name>: the file whole, 404 when missing. */
    fun file(name: String): MockResponse {
        val file = File(dir, "files/$name")
        if (name.contains("..") || !file.isFile) return Http.error(404, "not_found")
        return Http.bytes(200, file.readBytes())
    }

    private fun mediaFile(id: String): File? =
        mediaDir.listFiles().orEmpty().firstOrNull { it.isFile && it.name.substringBefore('.') == id }

    companion object {
        /** Lowercase hex sha256 of [data]. */
        fun sha256Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    }
}
