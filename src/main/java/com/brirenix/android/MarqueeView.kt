package com.brirenix.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import kotlin.math.ceil

/**
 * Single-line scrolling text view.
 *
 *  - glyphs are rasterized ONCE per content change into a
 *    transparent bitmap, then scrolled with a plain translate.
 *    Oversized content falls back to per-frame drawText.
 *  - the scroll is Choreographer.postFrameCallback, lifecycle-bound:
 *    it only ticks while attached, visible and un-frozen; stop is
 *    symmetric so callbacks never pile up.
 *  - a non-zero background color fills the view.
 */
class MarqueeView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : View(context, attrs), Choreographer.FrameCallback {

  private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
  private var text = ""
  private var bg = 0
  private var ascent = 0f
  private var textH = 0f
  private var textW = 0f
  private var speedPxS = 80f
  private var bitmap: Bitmap? = null
  private var posX = 0
  private var startNanos = 0L
  private var running = false
  private var frozen = false

  /** Re-arm with a (possibly) new content. No-op when unchanged. */
  fun configure(text: String, color: Int, bg: Int, fontPx: Float, speedPxS: Int) {
    // flatten newlines so the single-line model (and the static
    // bitmap clip below) can never stack two lines into view
    val flat = text.replace('\n', ' ').replace('\r', ' ')
    // Floors the font at 4 px so text metrics and the bitmap height stay positive.
    val px = fontPx.coerceAtLeast(4f)
    // Skip only when something was already rendered for this content.
    if (flat == this.text && color == paint.color && bg == this.bg &&
        px == paint.textSize && speedPxS.toFloat() == this.speedPxS &&
        (bitmap != null || textW > 0f)) return
    this.text = flat
    // Clamped to 1..2000 px/s; the unchanged check compares the raw value, so an out-of-range
    // speed re-renders each call.
    this.speedPxS = speedPxS.coerceIn(1, 2000).toFloat()
    this.bg = bg
    paint.color = color
    paint.textSize = px
    val fm = paint.fontMetrics
    ascent = -fm.ascent
    textH = fm.descent - fm.ascent
    textW = paint.measureText(flat)
    // Old strip is recycled before a new one is made, so at most one is held.
    bitmap?.recycle()
    bitmap = null
    // Rasterize the glyph strip once; reject ARGB-absurd sizes
    // before the allocation.
    val bw = ceil(textW).toInt()
    val bh = ceil(textH).toInt()
    // Caps each side at 2048 px and the total at 4 MiB, e.g. 2048 x 512 x 4 bytes is exactly at
    // the limit.
    if (flat.isNotEmpty() && bw in 1..(MAX_BITMAP_SIDE) &&
        bh in 1..(MAX_BITMAP_SIDE) &&
        bw.toLong() * bh * 4 <= MAX_BITMAP_BYTES) {
      try {
        val b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        Canvas(b).drawText(flat, 0f, ascent, paint)
        bitmap = b
      } catch (oom: OutOfMemoryError) {
        // bitmap stays null → per-frame text draw fallback
        bitmap = null
      }
    }
    // Zero means "take the next frame time as start", so the scroll restarts from the right edge.
    startNanos = 0L
    posX = width
    invalidate()
    updateRunning()
  }

  /** Freeze stops the scroll; the current frame stays drawn. */
  fun setFrozen(f: Boolean) {
    if (frozen == f) return
    frozen = f
    updateRunning()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    updateRunning()
  }

  override fun onDetachedFromWindow() {
    // Callback removed before detach so no frame tick reaches a detached view.
    stop()
    super.onDetachedFromWindow()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    updateRunning()
  }

  /** Restart the scroll timing on resize. */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Restarts timing so the next frame re-enters from the new right edge.
    startNanos = 0L
  }

  /** Release the glyph bitmap and go inert until the next
   *  configure(). */
  fun release() {
    stop()
    bitmap?.recycle()
    bitmap = null
    // Empty text makes updateRunning refuse to start and onDraw draw only the background.
    text = ""
    textW = 0f
  }

  private fun updateRunning() {
    // All four conditions must hold; any change to them must call this again.
    val want = isAttachedToWindow && isShown && !frozen && text.isNotEmpty()
    if (want && !running) {
      running = true
      startNanos = 0L
      // Only posted when not already running, so at most one callback is queued.
      Choreographer.getInstance().postFrameCallback(this)
    } else if (!want && running) {
      stop()
    }
  }

  private fun stop() {
    // Callback is removed only if one was posted, keeping start and stop paired.
    if (running) Choreographer.getInstance().removeFrameCallback(this)
    running = false
  }

  override fun doFrame(frameTimeNanos: Long) {
    // Guards a tick that was already queued when stop ran.
    if (!running) return
    if (startNanos == 0L) startNanos = frameTimeNanos
    val w = width
    val period = w + textW
    if (period > 0f) {
      val elapsed = (frameTimeNanos - startNanos) / 1e9
      // x runs from w down to -textW, then wraps; e.g. w=800, textW=400, 80 px/s: period 1200, so
      // 15 s per loop.
      val x = w - elapsed * speedPxS % period
      // Redraws only when the whole-pixel position changes, skipping idle frames.
      if (x.toInt() != posX) {
        posX = x.toInt()
        invalidate()
      }
    }
    Choreographer.getInstance().postFrameCallback(this)
  }

  override fun onDraw(canvas: Canvas) {
    // Zero means no fill, leaving the view transparent.
    if (bg != 0) canvas.drawColor(bg)
    if (text.isEmpty()) return
    // Vertically centers the strip; the drawText fallback adds ascent to reach the baseline.
    val y = (height - textH) / 2f
    val bmp = bitmap
    if (bmp != null && !bmp.isRecycled) {
      canvas.drawBitmap(bmp, posX.toFloat(), y, null)
    } else {
      // no glyph bitmap: same glyphs, drawn per frame
      canvas.drawText(text, posX.toFloat(), y + ascent, paint)
    }
  }

  private companion object {
    const val MAX_BITMAP_SIDE = 2048
    const val MAX_BITMAP_BYTES = 4 * 1024 * 1024L
  }
}
