// Stand-in for the cloud server's uploads (POST <base>/api/device/upload).
package stubs.cloud

import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Takes uploads whole or in chunks (`X-Upload-Id`, `X-Chunk-Index`, `X-Chunk-Count`), checks them
 * against `X-Sha256` and stores each finished one in [content] as a new media id.
 */
class Uploads(private val content: ContentFolder) {
    private val signal = Signal()
    private val pending = HashMap<String, Parts>()
    private val done = ArrayList<Upload>()

    /** Finished uploads, oldest first. */
    fun uploads(): List<Upload> = signal.read { done.toList() }

    /** Answers one POST of a whole file or one chunk. */
    fun post(request: RecordedRequest): MockResponse {
        val sha = request.getHeader("X-Sha256")?.lowercase() ?: return Http.error(400, "bad_request")
        val body = request.body.readByteArray()
        val id = request.getHeader("X-Upload-Id") ?: return finish(body, sha, request)
        val index = request.getHeader("X-Chunk-Index")?.toIntOrNull()
        val count = request.getHeader("X-Chunk-Count")?.toIntOrNull()
        if (index == null || count == null || count < 1) return Http.error(400, "bad_request")
        val parts = synchronized(pending) { pending.getOrPut(id) { Parts() } }
        synchronized(parts) {
            if (index != parts.next) {
                return Http.json(409, JSONObject().put("error", "chunk_out_of_order").put("expected", parts.next))
            }
            parts.bytes.write(body)
            parts.next++
            if (parts.next < count) return Http.json(200, JSONObject().put("received", parts.next))
        }
        synchronized(pending) { pending.remove(id) }
        return finish(parts.bytes.toByteArray(), sha, request)
    }

    private fun finish(data: ByteArray, sha: String, request: RecordedRequest): MockResponse {
        if (ContentFolder.sha256Hex(data) != sha) return Http.error(400, "sha256_mismatch")
        val name = request.getHeader("X-File-Name")
        val upload = synchronized(content) {
            val id = content.nextMediaId()
            val ext = name?.substringAfterLast('.', "")?.filter { it.isLetterOrDigit() }.orEmpty()
            content.putMedia(id, ext, data)
            Upload(id, sha, data.size.toLong(), name)
        }
        signal.update { done.add(upload) }
        return Http.json(200, JSONObject().put("complete", true).put("media_id", upload.mediaId)
            .put("sha256", upload.sha256).put("size", upload.size))
    }

    /** Chunks of one upload id received so far; [next] is the index expected next. */
    private class Parts {
        var next = 0
        val bytes = ByteArrayOutputStream()
    }
}
