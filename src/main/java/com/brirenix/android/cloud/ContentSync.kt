package com.brirenix.android.cloud

import com.brirenix.android.core.OpTrace
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Free space for [dir]: the larger of usable and free space of the first folder,
 * walking up from [dir], that reports a positive value; 0 if none does.
 */
fun freeBytes(dir: File): Long {
    // Failures of any filesystem call count as 0 instead of throwing.
    runCatching { dir.mkdirs() }
    // Walking up the parent folders handles a dir that could not be created and reports no space;
    // the filesystem root ends the sequence.
    return generateSequence(dir) { it.parentFile }.firstNotNullOfOrNull { candidate ->
        val free = runCatching { maxOf(candidate.usableSpace, candidate.freeSpace) }.getOrElse { 0L }
        free.takeIf { it > 0L }
    } ?: 0L
}

/**
 * Content sync: manifest + atomic download + GC + uploads.
 *
 *  - sync() drives a full pass: conditional GET manifest (ETag),
 *    download through .part files with size+sha256 checks, commit into
 *    the cache, then apply the manifest, then GC unreferenced files.
 *    sync(force) skips the ETag.
 *  - the manifest applies ONLY after all its mediaItems are cached.
 *  - a 206 with a non-matching Content-Range start and an HTTP 416 each
 *    restart the download from scratch, up to two attempts.
 *  - uploads: whole file or chunked, resumed across network errors
 *    until a shared deadline.
 */
class ContentSync(
    private val http: OkHttpClient,
    val cache: ContentCache,
    private val stateDir: File,
    private val token: () -> String?,
    /** Cloud host the device bearer may be attached to. */
    private val authHost: () -> String?,
    private val freeSpace: () -> Long = { freeBytes(cache.dir) },
    /**
     * Preflight accepts a download only if free space after it stays
     * above this reserve.
     */
    private val reserveBytes: Long = 50L * 1024 * 1024,
    private val uploadChunkBytes: Int = 8 * 1024,
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    /** Client for uploads; downloads keep `http`. */
    private val uploadHttp: OkHttpClient = http,
    /**
     * Wall-clock budget for one whole upload: retry across network drops
     * for up to this long, then fail.
     */
    private val uploadDeadlineMs: Long = 5 * 60_000L,
    private val clock: () -> Long = System::currentTimeMillis,
    /**
     * Non-null = storage is not usable; sync() then reports the message
     * as a Failed outcome without touching the network.
     */
    private val storageReady: () -> String? = { null },
) {
    /** stateDir/manifest.json = APPLIED manifest. */
    private val manifestFile = File(stateDir, "manifest.json")
    private val etagFile = File(stateDir, "manifest.etag")

    init {
        stateDir.mkdirs()
    }

    /** Last APPLIED manifest, for playlist resolution. */
    @Volatile var applied: Manifest? = loadApplied()
        private set

    /** Shas of files the active session still plays; kept by every GC. */
    @Volatile var inUse: Set<String> = emptySet()

    val appliedVersion: Int get() = applied?.version ?: 0

    private fun loadApplied(): Manifest? = try {
        if (manifestFile.isFile) ManifestParser.parse(manifestFile.readText()).manifest else null
    } catch (_: Exception) {
        null
    }

    /**
     * Wipe the applied manifest, the manifest ETag and every cached media
     * file, so the next sync starts from nothing and re-downloads what it
     * needs.
     */
    @Synchronized
    fun reset() {
        manifestFile.delete()
        etagFile.delete()
        applied = null
        // An empty keep set makes the cleanup remove every cached media file.
        cache.cleanup(emptySet())
    }

    /**
     * One full sync pass. [force] skips the stored ETag.
     */
    @Synchronized
    fun sync(manifestUrl: String, force: Boolean = false): Outcome {
        // The URL is recorded even if storage turns out unusable. Media and upload URLs derived
        // from it then still follow the newest manifest address.
        lastManifestUrl = manifestUrl
        // Never touch the network while storage is broken.
        storageReady()?.let { return Outcome.Failed(listOf(it)) }
        // The ETag is sent only when a manifest is already applied and its ETag file exists.
        // Without an applied manifest, a 304 would leave nothing to play.
        val etag = if (force || applied == null || !etagFile.isFile) {
            null
        } else {
            etagFile.readText().trim().ifEmpty { null }
        }
        val req = Request.Builder().url(manifestUrl).get().also { authorize(it, manifestUrl) }
        if (etag != null) req.header("If-None-Match", etag)
        val (code, body, responseEtag) = try {
            http.newCall(req.build()).execute().use {
                Triple(it.code, if (it.code == 200) it.body?.string() else null,
                    it.header("ETag"))
            }
        } catch (e: IOException) {
            return Outcome.Failed(listOf("manifest: ${e.javaClass.simpleName}: ${e.message}"))
        }

        if (code == 304) {
            // A 304 does not mean the cache is complete: if any applied
            // item is missing, refetch the manifest unconditionally.
            val current = applied
            if (current != null && cache.missing(current).isNotEmpty()) {
                // A recursive pass with force = true sends no If-None-Match, so the server has to
                // return a full manifest, and the missing items get downloaded.
                return sync(manifestUrl, force = true)
            }
            return Outcome.Unchanged(applied)
        }
        if (code != 200 || body == null) {
            return Outcome.Failed(listOf("manifest: HTTP $code"))
        }
        val parsed = try {
            ManifestParser.parse(body)
        } catch (e: ManifestException) {
            return Outcome.Failed(listOf("manifest: ${e.message}"))
        }
        val m = parsed.manifest

        // Same manifest AND every asset already cached → nothing to do.
        if (applied == m && cache.missing(m).isEmpty()) {
            saveEtag(responseEtag)
            return Outcome.Unchanged(applied)
        }

        val missing = cache.missingBytes(m)
        val free = freeSpace()
        // A free-space value of zero or less counts as unknown, and the preflight is skipped.
        // Example: 30 MB missing, 70 MB free, 50 MB reserve gives 30 > 20, so the sync fails
        // before any download starts.
        if (missing > 0 && free > 0 && missing > free - reserveBytes) {
            val bytesPerMb = 1024L * 1024
            return Outcome.Failed(
                listOf("not enough storage: need ${missing / bytesPerMb} MB, " +
                    "free ${free / bytesPerMb} MB")
            )
        }

        // Items download one after another. Every failure is collected so that one Failed outcome
        // lists them all. Items already committed stay in the cache for the next pass.
        val errors = cache.missing(m).mapNotNull { download(it) }
        if (errors.isNotEmpty()) return Outcome.Failed(errors)

        // Every asset is in the cache — commit the manifest and only then GC.
        writeAtomically(manifestFile, body)
        saveEtag(responseEtag)
        applied = m
        val deleted = cache.cleanup(
            keepSha256 = m.mediaItems.map { it.sha256 }.toSet() + inUse
        )
        return Outcome.Applied(m, parsed.warnings, deleted)
    }

    /**
     * GC without a sync: keep the applied manifest's media PLUS [inUse].
     * Returns deleted shas.
     */
    @Synchronized
    fun collectGarbage(): List<String> {
        val keepShas = applied?.mediaItems?.map { it.sha256 }?.toSet().orEmpty() + inUse
        // With nothing applied and nothing in use, the keep set would be empty and the cleanup
        // would wipe the whole cache. Skip it instead.
        if (applied == null && inUse.isEmpty()) return emptyList()
        return cache.cleanup(keepShas)
    }

    /**
     * Downloads one manifest item through its .part file, validates size
     * and sha256 and commits it to the cache. Returns an error string or
     * null (ok + committed).
     */
    fun download(item: ManifestItem): String? {
        val tag = "media ${item.mediaId ?: item.id} (${item.name})"
        val url = item.url.ifEmpty {
            mediaUrl(lastManifestUrl, item.mediaId) ?: return "$tag: no download url"
        }
        val part = cache.partFileFor(item)
        for (attempt in 1..2) {
            // A leftover .part from an earlier run is resumed from its current length.
            var start = if (part.isFile) part.length() else 0L
            // A part larger than the manifest size can never become the
            // file. Drop it and restart clean this attempt.
            if (item.size >= 0 && start > item.size) {
                part.delete()
                start = 0
            }
            if (item.size < 0 || start < item.size) { // size < 0: fetch all, validate by sha
                val req = Request.Builder().url(url).get()
                authorize(req, url)
                if (start > 0) {
                    req.header("Range", "bytes=$start-")
                    // If-Range uses the item's sha256 as the entity tag. When the server's entity
                    // differs, it answers 200 with the whole body instead of a partial one.
                    req.header("If-Range", "\"${item.sha256}\"")
                }
                val outcome = try {
                    http.newCall(req.build()).execute().use { resp ->
                        when {
                            resp.code == 200 -> {
                                // outputStream() truncates, so a 200 always replaces any partial
                                // bytes already in the .part file.
                                part.outputStream().use { resp.body!!.byteStream().copyTo(it) }
                                return@use null
                            }
                            resp.code == 206 -> {
                                // The body must start exactly at the part's
                                // length, otherwise start over.
                                val contentRange = resp.header("Content-Range")
                                // Appending a range that does not start exactly at the part's
                                // length would corrupt the file. Drop the part and let the next
                                // attempt fetch it whole.
                                if (contentRange == null || parseContentRangeStart(contentRange) != start) {
                                    part.delete()
                                    return@use RETRY
                                }
                                FileOutputStream(part, true).use { resp.body!!.byteStream().copyTo(it) }
                                return@use null
                            }
                            resp.code == 416 -> {
                                part.delete()
                                return@use RETRY
                            }
                            else -> return@use "$tag: HTTP ${resp.code}"
                        }
                    }
                } catch (e: IOException) {
                    return "$tag: ${e.javaClass.simpleName}: ${e.message}"
                }
                // RETRY moves to the second attempt, which starts from an empty part. A second
                // restart falls through to the "restarted too often" error.
                if (outcome == RETRY) continue
                if (outcome != null) return outcome
            }

            // A short part is kept, so the next sync resumes it. Only an overshoot is deleted.
            if (item.size >= 0 && part.length() != item.size) {
                if (part.length() > item.size) part.delete() // overshoot — start fresh
                return "$tag: size ${part.length()} != ${item.size}"
            }
            // A size match is not enough: the bytes are stored only if their sha256 equals the
            // manifest's.
            if (ContentCache.sha256Hex(part) != item.sha256) {
                part.delete() // resume is unsound — start over
                return "$tag: sha256 mismatch"
            }
            return try {
                cache.commit(item, part)
                null
            } catch (e: IOException) {
                "$tag: ${e.message}"
            }
        }
        return "$tag: download restarted too often"
    }

    /** Last manifest url passed to sync(); base for derived media/upload urls. */
    @Volatile private var lastManifestUrl: String? = null

    /**
     * Fetch ONE media by id straight into [dest], validating sha256
     * (+size when known). Without a usable [url] the address is derived
     * from the last manifest url, or from [fallbackManifestUrl] when no
     * sync has run yet. Returns an error message or null (ok).
     */
    fun downloadFile(
        mediaId: Long,
        url: String?,
        sha256: String,
        size: Long?,
        dest: File,
        fallbackManifestUrl: String? = null,
    ): String? {
        // A blank url is treated like a missing one, and the address is derived from the manifest
        // url.
        val downloadUrl = url?.takeIf { it.isNotBlank() }
            ?: mediaUrl(lastManifestUrl ?: fallbackManifestUrl, mediaId)
            ?: return "media $mediaId: нет адреса для загрузки"
        val req = Request.Builder().url(downloadUrl).get()
        authorize(req, downloadUrl)
        try {
            http.newCall(req.build()).execute().use { resp ->
                if (resp.code != 200) return "media $mediaId: HTTP ${resp.code}"
                dest.outputStream().use { resp.body!!.byteStream().copyTo(it) }
            }
        } catch (e: IOException) {
            // On a transport error the partial dest is removed. A non-200 reply returns before
            // dest is opened, so dest is left as it was.
            dest.delete()
            return "media $mediaId: ${e.javaClass.simpleName}: ${e.message}"
        } catch (_: IllegalArgumentException) {
            return "media $mediaId: неверный адрес"
        }
        if (size != null && dest.length() != size) {
            dest.delete()
            return "media $mediaId: размер ${dest.length()} != $size"
        }
        // The expected hash is lowercased before the compare, so callers may pass it in either
        // case.
        if (ContentCache.sha256Hex(dest) != sha256.lowercase()) {
            dest.delete()
            return "media $mediaId: sha256 не совпала"
        }
        return null
    }

    /**
     * Uploads [data] to the cloud and returns media_id, sha256 and size
     * from the server's reply; failures are thrown as IOException.
     *
     * [commandUrl] is used only when its host is the auth host; otherwise
     * the upload url is derived from the last manifest url, or from
     * [fallbackManifestUrl]. Transport errors are retried until
     * [uploadDeadlineMs] (capped by [deadlineAtMs]); a server-side
     * restart starts the upload over, at most [UPLOAD_RESTARTS] times.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun uploadFile(
        data: ByteArray,
        headers: Map<String, String>,
        fallbackManifestUrl: String? = null,
        commandUrl: String? = null,
        deadlineAtMs: Long? = null,
    ): Map<String, Any?> {
        if (data.size > 64 * 1024 * 1024) {
            throw IOException("файл больше 64 МБ")
        }
        // A command-supplied URL is used only when its host equals the auth host. Any other URL is
        // ignored in favour of the derived upload url.
        val cmdUrl = commandUrl?.takeIf {
            val host = it.toHttpUrlOrNull()?.host
            host != null && authHost()?.equals(host, ignoreCase = true) == true
        }
        val url = cmdUrl ?: uploadUrl(lastManifestUrl ?: fallbackManifestUrl)
            ?: throw IOException("нет адреса облака для загрузки")
        val sha = MessageDigest.getInstance("SHA-256")
            .digest(data).joinToString("") { "%02x".format(it) }
        val started = clock()
        // The deadline is the earlier of now plus [uploadDeadlineMs] and [deadlineAtMs]. Example:
        // a 300 000 ms budget and a caller deadline 60 s away give a 60 s window. Every retry and
        // pause checks this field.
        deadline = minOf(started + uploadDeadlineMs, deadlineAtMs ?: Long.MAX_VALUE)
        // Whole seconds of budget, used only in the timeout message.
        budgetSec = (deadline - started) / 1000
        sent = 0
        val name = headers["X-File-Name"]
        OpTrace.put(
            "BrireNix.upload", "upload $name ${data.size} B sha ${sha.take(12)} -> $url",
            "step" to "upload",
            "upload" to linkedMapOf("size" to data.size, "sent" to 0, "part" to null, "parts" to null)
        )

        var lastError: String? = null
        repeat(UPLOAD_RESTARTS) {
            try {
                val responseBody = if (data.size <= uploadChunkBytes) {
                    withRetries { postPart(url, data, headers, sha, null) }
                } else {
                    // At most ~1000 parts per file.
                    uploadInParts(
                        url, data, headers, sha,
                        maxOf(uploadChunkBytes, (data.size + 999) / 1000)
                    )
                }
                // A reply without a usable media_id counts as a failure even after a 200.
                if (!responseBody.has("media_id") || responseBody.isNull("media_id")) {
                    throw IOException("сервер не вернул media_id")
                }
                val sec = (clock() - started) / 1000.0
                OpTrace.put("BrireNix.upload", "upload done media ${responseBody.opt("media_id")} " +
                    "${data.size} B in ${"%.1f".format(Locale.US, sec)} s")
                return linkedMapOf(
                    "media_id" to responseBody.get("media_id"),
                    "sha256" to responseBody.optString("sha256", sha).ifEmpty { sha },
                    "size" to responseBody.optLong("size", data.size.toLong()),
                )
            } catch (e: UploadRestart) {
                // Server lost the assembly — start over under a fresh id.
                lastError = e.message
                OpTrace.put("BrireNix.upload", "upload restart: ${e.message}")
            } catch (e: IOException) {
                val sec = (clock() - started) / 1000
                OpTrace.put("BrireNix.upload",
                    "upload failed after $sec s, $sent of ${data.size} B: ${e.message}")
                throw e
            }
        }
        // Only reached once every restart ended in UploadRestart. The message is the last restart
        // reason.
        throw IOException(lastError)
    }

    /** Status code + JSON body (null when not JSON) of one POST. */
    private class PartReply(val code: Int, val json: JSONObject?)

    /** Hard rejection — never retried. */
    private class UploadRejected(message: String) : IOException(message)

    /** The server lost the upload; it must start over. */
    private class UploadRestart(message: String) : IOException(message)

    @Volatile private var budgetSec: Long = 0L  // budget of the current upload, for the timeout message
    @Volatile private var sent = 0L             // bytes posted with an HTTP 200 reply

    /** One POST; anything but a JSON 200 is thrown as a classified error. */
    private fun postPart(
        url: String, body: ByteArray, headers: Map<String, String>,
        sha: String, chunk: Triple<String, Int, Int>?
    ): JSONObject {
        val r = sendPart(url, body, headers, sha, chunk)
        if (r.code != 200) throw failure(r)
        return r.json ?: throw IOException("ответ сервера не JSON")
    }

    /** Classify a failed reply for the retry loops. */
    private fun failure(r: PartReply): IOException {
        val err = r.json?.optString("error").orEmpty()
        val msg = "HTTP ${r.code}" + if (err.isNotEmpty()) " $err" else ""
        return when {
            // sha256_mismatch means restart whatever the status code, because it is checked before
            // the transient and rejected cases.
            err == "sha256_mismatch" -> UploadRestart(msg)
            // A 200 that is not JSON is treated as transient and retried, like 5xx and 408.
            r.code >= 500 || r.code == 408 || (r.code == 200 && r.json == null) ->
                IOException(msg) // transient → backoff retry
            else -> UploadRejected(msg)
        }
    }

    /** One POST, UNCLASSIFIED: a non-JSON body comes back as
     *  [PartReply.json] == null for the caller to classify. */
    private fun sendPart(
        url: String, body: ByteArray, headers: Map<String, String>,
        sha: String, chunk: Triple<String, Int, Int>?
    ): PartReply {
        val req = Request.Builder().url(url)
            .post(body.toRequestBody(OCTET))
        for ((k, v) in headers) req.header(k, headerValue(v))
        req.header("X-Sha256", sha).header("Accept", "application/json")
        chunk?.let { (id, index, count) ->
            req.header("X-Upload-Id", id)
                .header("X-Chunk-Index", "$index")
                .header("X-Chunk-Count", "$count")
        }
        authorize(req, url)
        val label = chunk?.let { "part ${it.second + 1}/${it.third}" } ?: "file"
        val started = clock()
        try {
            val call = uploadHttp.newCall(req.build())
            // Each call's timeout is the lower of 150 s and the time left before the deadline, but
            // never under 1 s. A call started just before the deadline still gets a 1 s chance.
            call.timeout().timeout(minOf(PART_TIMEOUT_MS, maxOf(1000L, deadline - clock())),
                TimeUnit.MILLISECONDS)
            call.execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                val json: JSONObject? = try { JSONObject(raw) } catch (_: JSONException) { null }
                val reply = PartReply(resp.code, json)
                // Only parts answered with 200 count toward `sent`, which feeds the progress trace
                // and the timeout message.
                if (resp.code == 200) sent += body.size
                val took = clock() - started
                OpTrace.put(
                    "BrireNix.upload",
                    "$label ${body.size} B -> HTTP ${resp.code} $took ms" +
                        if (resp.code == 200) "" else " ${raw.take(120)}",
                    "upload" to linkedMapOf(
                        "sent" to sent,
                        "part" to chunk?.let { it.second + 1 },
                        "parts" to chunk?.third,
                        "http" to resp.code,
                        "ms" to clock() - started,
                    )
                )
                return reply
            }
        } catch (_: IllegalArgumentException) {
            throw UploadRejected("неверный адрес облака")
        } catch (e: IOException) {
            OpTrace.put("BrireNix.upload", "$label ${body.size} B -> ${e.javaClass.simpleName}: " +
                "${e.message} after ${clock() - started} ms")
            throw e
        }
    }

    /** Retry a POST across transient failures until the shared
     *  deadline; max [UPLOAD_TRIES]. Exponential backoff up to 30 s. */
    private fun <T> withRetries(body: () -> T): T {
        var attempt = 0
        while (true) {
            checkDeadline(null)
            try {
                return body()
            } catch (e: IOException) {
                if (e is UploadRejected || e is UploadRestart) throw e
                attempt++
                if (attempt >= UPLOAD_TRIES) throw e
                // Backoff doubles per attempt: 2 s, 4 s, 8 s, 16 s, then 30 s from the fifth retry
                // on.
                pause(minOf(30_000L, 1000L shl attempt), e.message)
            }
        }
    }

    /** Sleep without passing the deadline; [lastError] rides out in
     *  the timeout message when the budget is spent. */
    private fun pause(ms: Long, lastError: String?) {
        checkDeadline(lastError)
        // The sleep is clipped to the time left, so a pause never runs past the deadline. The
        // second check then throws with the last error attached.
        sleeper(minOf(ms, maxOf(0L, deadline - clock())))
        checkDeadline(lastError)
    }

    @Volatile private var deadline = Long.MAX_VALUE

    private fun checkDeadline(last: String?) {
        if (clock() >= deadline) {
            val cause = last?.let { " (последняя ошибка: $it)" } ?: ""
            throw UploadRejected(
                "нет связи с облаком: за $budgetSec с передано $sent Б$cause")
        }
    }

    /** Chunked upload under one upload id; the server reports which
     *  part it expects next and marks the last reply complete. */
    private fun uploadInParts(
        url: String, data: ByteArray, headers: Map<String, String>,
        sha: String, chunkBytes: Int
    ): JSONObject {
        // A fresh id of "lp" plus 30 hex digits is made per call, so each restart uploads under a
        // new id.
        val uploadId = "lp" + UUID.randomUUID().toString().replace("-", "").take(30)
        // Ceil division: 20 000 B in 8192 B parts gives 3 parts.
        val total = (data.size + chunkBytes - 1) / chunkBytes
        var index = 0
        while (true) {
            var attempt = 0
            while (true) {
                checkDeadline(null)
                val off = index * chunkBytes
                val part = data.copyOfRange(off, minOf(data.size, off + chunkBytes))
                val r = try {
                    sendPart(url, part, headers, sha, Triple(uploadId, index, total))
                } catch (e: IOException) {
                    if (e is UploadRejected) throw e
                    if (++attempt >= UPLOAD_TRIES) throw e
                    pause(minOf(30_000L, 1000L shl attempt), e.message)
                    continue
                }
                val json = r.json
                when {
                    r.code == 200 && json != null -> {
                        if (json.optBoolean("complete", false)) return json
                        index++
                        // A 200 without "received" means the next part.
                        index = json.optInt("received", index).coerceIn(0, total - 1)
                        break
                    }
                    // The server says which part it expects; expected=0
                    // mid-upload means it lost the assembly → restart.
                    r.code == 409 && json?.optString("error") == "chunk_out_of_order" -> {
                        val expected = json.optInt("expected", 0)
                        // Expected 0 after parts were accepted means the server dropped the
                        // assembly. Restart the whole file rather than resend part 0 under the old
                        // id.
                        if (expected == 0 && index > 0) {
                            throw UploadRestart("загрузка потеряна сервером")
                        }
                        index = expected.coerceIn(0, total - 1)
                        // A 409 jumps straight to the expected part without a pause, but it still
                        // spends one try of the per-part budget.
                        if (++attempt >= UPLOAD_TRIES) throw IOException("HTTP 409 chunk_out_of_order")
                    }
                    else -> {
                        val e = failure(r) // sha256_mismatch → restart fresh
                        if (e is UploadRejected || e is UploadRestart) throw e
                        if (++attempt >= UPLOAD_TRIES) throw e
                        pause(minOf(30_000L, 1000L shl attempt), e.message)
                    }
                }
            }
        }
    }

    private fun authorize(b: Request.Builder, url: String) {
        // The bearer is attached only when a token exists and the URL's host matches the auth
        // host, ignoring case. Other hosts never see it.
        val t = token() ?: return
        val host = url.toHttpUrlOrNull()?.host ?: return
        if (host.equals(authHost(), true)) b.header("Authorization", "Bearer $t")
    }

    private fun saveEtag(etag: String?) {
        if (etag.isNullOrBlank()) {
            etagFile.delete()
        } else {
            writeAtomically(etagFile, etag)
        }
    }

    sealed class Outcome {
        data class Applied(
            val manifest: Manifest,
            val warnings: List<String>,
            val deleted: List<String>
        ) : Outcome()

        data class Unchanged(val manifest: Manifest?) : Outcome()
        data class Failed(val errors: List<String>) : Outcome()
    }

    companion object {
        /** Per-part timeout. */
        const val PART_TIMEOUT_MS = 150_000L
        private val OCTET = "application/octet-stream".toMediaType()

        /** ASCII passes (CR/LF → space, cap 300); otherwise the UTF-8
         *  bytes are percent-encoded ("Фото.jpg" → "%D0%A4…"). */
        fun headerValue(v: String): String {
            val clean = v.replace('\r', ' ').replace('\n', ' ').take(300)
            // Printable ASCII (32..126) passes unchanged after CR/LF removal, so no header
            // injection is possible.
            if (clean.all { it.code in 32..126 }) return clean
            return buildString {
                for (byte in clean.toByteArray(Charsets.UTF_8)) {
                    val b = byte.toInt() and 0xff
                    // A literal '%' is escaped too, so the encoded value decodes without
                    // ambiguity.
                    if (b in 0x20..0x7e && b != '%'.code) append(b.toChar())
                    else append("%%%02X".format(b))
                }
            }
        }

        /**
         * Upload URL derived from the manifest url: …/api/device/manifest
         * becomes …/api/device/upload, any other url resolves "upload"
         * relative to itself.
         */
        fun uploadUrl(manifestUrl: String?): String? {
            if (manifestUrl.isNullOrBlank()) return null
            val configured = manifestUrl.substringBefore('?')
            // Matching a path substring keeps any prefix before /api/device/manifest. Everything
            // after it and the query are dropped.
            if ("/api/device/manifest" in configured)
                return configured.substringBefore("/api/device/manifest") + "/api/device/upload"
            return configured.toHttpUrlOrNull()
                ?.resolve("upload")?.toString()
        }

        /**
         * Download URL for one media piece derived from the manifest url:
         * …/api/device/manifest becomes …/api/device/media/<id>, any other
         * url resolves "media/<id>" relative to itself.
         */
        fun mediaUrl(manifestUrl: String?, mediaId: Long?): String? {
            if (manifestUrl.isNullOrBlank() || mediaId == null) return null
            val configured = manifestUrl.substringBefore('?')
            if ("/api/device/manifest" in configured)
                return configured.substringBefore("/api/device/manifest") + "/api/device/media/$mediaId"
            return configured.toHttpUrlOrNull()
                ?.resolve("media/$mediaId")?.toString()
        }

        /** `bytes 5000-8191/8192` → 5000; null when the header is malformed. */
        fun parseContentRangeStart(header: String?): Long? =
            header
                ?.let { Regex("""bytes\s+(\d+)-\d+/(\d+|\*)""").find(it) }
                ?.groupValues?.get(1)?.toLongOrNull()

        fun writeAtomically(target: File, text: String) {
            // The temporary file sits in the same directory so the rename stays on one filesystem.
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeText(text)
            // If rename refuses to replace an existing target, delete the target and try once
            // more. A second failure throws.
            if (!tmp.renameTo(target)) { // Linux semantics: replaces target
                target.delete()
                if (!tmp.renameTo(target)) throw IOException("cannot write ${target.name}")
            }
        }

        /**
         * The leading NUL keeps this marker from matching any "media …" error string that
         * download() returns.
         */
        private const val RETRY = "\u0000retry"

        /** Transport retry budget per part; restart budget per file. */
        const val UPLOAD_TRIES = 12
        const val UPLOAD_RESTARTS = 3
    }
}
