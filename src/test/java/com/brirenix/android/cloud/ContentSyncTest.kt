/*
 * Runs ContentSync against a MockWebServer that serves a one-image manifest with an ETag, plus the
 * image bytes, while counting 304 replies and media fetches. Each sync() builds a new ContentSync
 * over the same cache and state directories, so a second run depends on what the first left on
 * disk. The tests cover download with hash checking, the unchanged-ETag path, a fallback to an
 * alternate folder, and the refusal of a mismatched hash.
 */
package com.brirenix.android.cloud

import java.io.File
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentSyncTest {
    private val server = MockWebServer()
    private val root: File = Files.createTempDirectory("sync").toFile()
    /**
     * These bytes are only hashed and compared, never decoded as an image.
     */
    private val image = "not really a jpeg".toByteArray()
    private var mediaFetches = 0
    private var notModified = 0

    /**
     * The sha goes into the manifest, so each test chooses whether it matches the served bytes.
     */
    private fun start(sha: String) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/device/manifest" ->
                    if (request.getHeader("If-None-Match") == "\"v1\"") MockResponse().setResponseCode(304).also { notModified++ }
                    else MockResponse().setHeader("ETag", "\"v1\"").setBody(
                        """{"version":1,"playlist":{"items":[{"id":"a","type":"image","media_id":7,
                        "sha256":"$sha","size":${image.size}}]}}"""
                    )
                "/api/device/media/7" -> MockResponse().setBody(Buffer().write(image)).also { mediaFetches++ }
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    private fun sync(): Pair<ContentSync, ContentSync.Outcome> {
        // The token is sent as a Bearer header; the second callback supplies the server's host
        // name.
        val s = ContentSync(OkHttpClient(), ContentCache(File(root, "cache")), File(root, "state"),
            { "token" }, { server.hostName })
        return s to s.sync(server.url("/api/device/manifest").toString())
    }

    @After
    fun stop() {
        server.shutdown()
        root.deleteRecursively()
    }

    @Test
    fun syncsMediaThenAnswersUnchangedEtagWithoutRefetching() {
        start(ContentCache.sha256Hex(image))
        val (first, outcome) = sync()
        val item = (outcome as ContentSync.Outcome.Applied).manifest.mediaItems.single()
        assertTrue(first.cache.fileFor(item).readBytes().contentEquals(image))
        // The first recorded request is the manifest fetch, carrying the bearer token.
        assertEquals("Bearer token", server.takeRequest().getHeader("Authorization"))

        val (_, again) = sync()
        assertTrue(again is ContentSync.Outcome.Unchanged)
        // The second sync sent "v1" and got one 304, and the media was fetched only once.
        assertEquals(1, notModified)
        assertEquals(1, mediaFetches)
    }

    @Test
    fun aTruncatedCopyInTheActiveFolderGivesWayToAFullOneInAnAlternate() {
        start(ContentCache.sha256Hex(image))
        val (first, outcome) = sync()
        val manifest = (outcome as ContentSync.Outcome.Applied).manifest
        val primary = first.cache.primaryFileFor(manifest.mediaItems.single())
        // The copy in alt keeps the primary file's name.
        val full = primary.copyTo(File(root, "alt/${primary.name}"))
        // The active copy is cut to its first 3 bytes.
        primary.writeBytes(image.copyOf(3))
        // A new cache sees the same folder plus alt as an alternate.
        val cache = ContentCache(File(root, "cache"), listOf(File(root, "alt")))
        assertEquals(full, cache.fileFor(manifest.mediaItems.single()))
        assertTrue(cache.missing(manifest).isEmpty())
    }

    @Test
    fun refusesMediaWhoseSha256DiffersFromTheManifest() {
        // The manifest carries a fixed 64-digit hash in place of the image's.
        start("0".repeat(64))
        val (s, outcome) = sync()
        assertTrue((outcome as ContentSync.Outcome.Failed).errors.single().endsWith("sha256 mismatch"))
        // No manifest is applied after the refusal.
        assertEquals(null, s.applied)
        // No file in the cache folder holds any bytes.
        assertFalse(File(root, "cache").listFiles()!!.any { it.length() > 0 })
    }
}
