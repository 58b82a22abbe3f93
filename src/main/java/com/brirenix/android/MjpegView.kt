/*
 * Streams MJPEG over HTTP into a custom view. start() cancels any earlier stream, bumps a
 * generation counter and launches a daemon worker thread that reads frames, decodes them and posts
 * each bitmap to the main thread. stop() and detaching from the window bump the counter again, so
 * the worker loop exits and stale posts are dropped. onDraw paints the latest frame into a
 * rectangle from fitRect according to the fit mode.
 */
package com.brirenix.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View

import com.brirenix.android.cloud.Fit
import com.brirenix.android.cloud.Mjpeg
import com.brirenix.android.cloud.MjpegFrameReader
import com.brirenix.android.core.ImageSampling

import kotlin.math.roundToInt

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Native MJPEG view: reads a streaming `multipart/x-mixed-replace` response
 * through the given OkHttp client, decodes each JPEG frame, fits it into the
 * view, and renders it. Frames are downsampled at decode time to roughly the
 * view size.
 */
class MjpegView(context: Context) : View(context) {

    /** Stream end / error callbacks. Called on the **main** thread. */
    interface Listener {
        fun onError(message: String)
        /** Fired after each decoded frame is shown. */
        fun onFrame()
        fun onNotMjpeg(contentType: String?)
    }

    /**
     * Changing the mode only redraws the current frame; it does not restart the stream.
     */
    var fit: Fit = Fit.CONTAIN
        set(value) { field = value; invalidate() }

    private val main = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * src and dst are reused on every draw instead of being allocated in onDraw.
     */
    private val src = Rect()
    private val dst = Rect()
    private var frame: Bitmap? = null

    /**
     * Every start and stop changes this, so a worker or a queued post sees a mismatch once its
     * stream has been replaced. It is volatile because the worker thread reads it in its loop
     * condition.
     */
    @Volatile private var generation = 0
    private var call: Call? = null

    init { setBackgroundColor(Color.BLACK) }

    /** Start (or restart) streaming [url] with [http]. Safe to call again. */
    fun start(http: OkHttpClient, url: String, listener: Listener) {
        stop()
        // stop() has already incremented the counter, so this new value belongs only to the new
        // stream.
        val gen = ++generation
        // Before layout the width and height are 0, so the screen size is used as the decode
        // target.
        val reqW = if (width > 0) width else resources.displayMetrics.widthPixels
        val reqH = if (height > 0) height else resources.displayMetrics.heightPixels
        val request = try {
            Request.Builder()
                .url(url)
                .header("Accept", "multipart/x-mixed-replace, image/jpeg, */*")
                .build()
        } catch (e: IllegalArgumentException) {
            main.post { if (gen == generation) listener.onError("неверный адрес") }
            return
        }
        val c = http.newCall(request)
        call = c
        val t = Thread({ run(c, gen, reqW, reqH, listener) }, "mjpeg")
        t.isDaemon = true
        t.start()
    }

    /** Stop and release the current stream + frame. */
    fun stop() {
        // Bumping the counter first makes the worker's loop check and any queued posts for the old
        // stream fail.
        generation++
        call?.cancel()
        call = null
        frame = null
        invalidate()
    }

    private fun postToMain(gen: Int, block: () -> Unit) {
        main.post { if (gen == generation) block() }
    }

    private fun run(c: Call, gen: Int, reqW: Int, reqH: Int, listener: Listener) {
        try {
            c.execute().use { resp ->
                if (!resp.isSuccessful) {
                    postToMain(gen) { listener.onError("HTTP ${resp.code}") }
                    return
                }
                val ct = resp.header("Content-Type")
                if (!Mjpeg.isMultipart(ct)) {
                    postToMain(gen) { listener.onNotMjpeg(ct) }
                    return
                }
                val body = resp.body ?: run {
                    postToMain(gen) { listener.onError("пустой ответ") }
                    return
                }
                val reader = MjpegFrameReader(body.byteStream(), Mjpeg.boundary(ct))
                // A value of 0 means the downsample factor has not been chosen yet. It is chosen
                // once from the first frame whose bounds can be read and then reused for all later
                // frames.
                var sample = 0
                while (gen == generation) {
                    val jpeg = reader.next() ?: run {
                        postToMain(gen) { listener.onError("поток закрыт сервером") }
                        return
                    }
                    if (sample == 0) {
                        // Probe the real size once, then pick a downsample
                        // factor for the requested view size.
                        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
                        // If this frame's header cannot be read, it is skipped and the next frame
                        // is probed instead.
                        if (opts.outWidth <= 0) continue
                        sample = ImageSampling.sampleSize(opts.outWidth, opts.outHeight, reqW, reqH)
                    }
                    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
                    val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) ?: continue
                    postToMain(gen) {
                        // frame is written only on the main thread, so onDraw reads it without
                        // locking.
                        frame = bmp
                        invalidate()
                        listener.onFrame()
                    }
                }
            }
        } catch (e: Exception) {
            if (gen == generation) {
                postToMain(gen) {
                    listener.onError("${e.javaClass.simpleName}: ${e.message.orEmpty()}".trim())
                }
            }
        } catch (e: OutOfMemoryError) {
            postToMain(gen) { listener.onError("мало памяти") }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = frame ?: return
        if (bmp.isRecycled || width <= 0 || height <= 0) return
        src.set(0, 0, bmp.width, bmp.height)
        fitRect(bmp.width, bmp.height, width, height, fit, dst)
        canvas.drawBitmap(bmp, src, dst, paint)
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    companion object {
        /** Computes the destination rect for a source of [sw]x[sh] in a [vw]x[vh] view. */
        fun fitRect(sw: Int, sh: Int, vw: Int, vh: Int, fit: Fit, out: Rect) {
            // STRETCH, or a source with no size, fills the whole view.
            if (fit == Fit.STRETCH || sw <= 0 || sh <= 0) {
                out.set(0, 0, vw, vh); return
            }
            val sx = vw.toFloat() / sw
            val sy = vh.toFloat() / sh
            // Example with a 640x480 source in a 1080x1920 view: sx=1.6875 and sy=4.0. CONTAIN
            // gives 1080x810 at y=555. COVER gives 2560x1920 at x=-740, which overflows the view
            // horizontally.
            val scale = if (fit == Fit.COVER) maxOf(sx, sy) else minOf(sx, sy)
            val w = (sw * scale).roundToInt()
            val h = (sh * scale).roundToInt()
            val x = (vw - w) / 2
            val y = (vh - h) / 2
            out.set(x, y, x + w, y + h)
        }
    }
}
