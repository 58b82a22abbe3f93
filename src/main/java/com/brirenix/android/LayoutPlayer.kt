/*
 * Plays a layout as several independent zones on one shared FrameLayout. start adds an optional
 * background, then one child view per zone, placed by LayoutScaler from the layout's coordinates
 * and the current holder size. It links each zone's ZonePlayer and ZoneEngine to each other and
 * starts the engines only after every zone exists. Engines report back through their listener to
 * zoneDone, which counts finished zones in LayoutProgress and calls onAllLooped once, no earlier
 * than MIN_SHOW_MS after start. stop runs once; after it, pending callbacks and decodes become
 * no-ops.
 */
package com.brirenix.android

import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.brirenix.android.cloud.ItemKind
import com.brirenix.android.cloud.LayoutPlay
import com.brirenix.android.cloud.LayoutProgress
import com.brirenix.android.cloud.LayoutScaler
import com.brirenix.android.cloud.ZoneEngine
import com.brirenix.android.core.ImageSampling

/**
 * Проигрывание макета — несколько независимых зон на общем холсте.
 *
 * Зоны добавляются в порядке отрисовки (по z). Цикл макета завершается, когда
 * каждая зона хотя бы раз отработала свой плейлист, но не раньше чем через
 * MIN_SHOW_MS от старта.
 */
class LayoutPlayer(
    private val host: ZoneHost,
    private val holder: FrameLayout,
    private val spec: LayoutPlay,
    /** Размер рабочей области, где лежит контейнер макета. */
    private val size: () -> Pair<Int, Int>,
    private val onAllLooped: () -> Unit,
) {
    private val zones = ArrayList<Zone>()
    private val progress = LayoutProgress(spec.zones.map { it.id })
    private var startedAtMs: Long = 0L
    private var stopped = false
    private var background: ImageView? = null

    fun start() {
        startedAtMs = SystemClock.elapsedRealtime()
        // A zero color is treated as unset and falls back to opaque black, so fully transparent
        // black cannot be chosen.
        holder.setBackgroundColor(if (spec.backgroundColor != 0) spec.backgroundColor else Color.BLACK)

        // loadBackground inserts its view at index 0, so the background stays under every zone
        // added afterwards.
        spec.backgroundFile?.let { loadBackground(it) }

        // For example, a layout 1080 high on a 540-pixel holder gives a scale of 0.5; a height of
        // 0 gives 1.
        val (mw, mh) = size()
        // Масштаб считается по высоте холста макета.
        val canvasScale = if (spec.height > 0) mh.toFloat() / spec.height else 1f

        // Зоны, в которых есть хотя бы одно неподавленное видео.
        val videoZones = spec.zones
            .filter { zone -> zone.items.any { it.kind == ItemKind.VIDEO && !it.videoSuppressed } }
            .map { it.id }.toSet()

        // Children added later draw on top, so adding zones in z order gives the intended
        // stacking.
        for (zone in LayoutScaler.drawOrder(spec.zones) { it.z }) {
            val rect = LayoutScaler.zoneRect(
                zone.x, zone.y, zone.width, zone.height,
                spec.width, spec.height, mw, mh,
            )
            val view = FrameLayout(host.context)
            holder.addView(view, FrameLayout.LayoutParams(rect.width, rect.height).apply {
                gravity = Gravity.START or Gravity.TOP
                // With START|TOP gravity, the margins alone set the zone's offset inside the
                // holder.
                leftMargin = rect.x; topMargin = rect.y
            })

            val hasVideo = zone.id in videoZones
            // The size lambda reads the view's live layoutParams, so the player sees new sizes
            // after relayout.
            val player = ZonePlayer(host, view, hasVideo, false, true, canvasScale) {
                view.layoutParams.width to view.layoutParams.height
            }
            val engine = ZoneEngine(
                zoneId = zone.id,
                items = zone.items,
                loop = zone.loop,
                timer = HandlerZoneTimer(host.handler),
                clock = { host.moment() },
                pop = { host.recordPlay(it) },
                popEnabled = { host.popEnabled() },
            )
            // Engine and player reference each other, and both links are set before any engine
            // starts.
            engine.renderer = player
            player.engine = engine
            engine.listener = object : ZoneEngine.Listener {
                // Both a finished loop and going idle count as the zone being done.
                override fun onLoopCompleted(loops: Int) = zoneDone(zone.id)
                override fun onIdle() = zoneDone(zone.id)
                override fun onError(message: String) = host.log("error", "Зона ${zone.name}: $message")
                override fun onSkipped(message: String) = host.log("warn", "Зона ${zone.name}: $message")
            }

            zones += Zone(zone.id, view, player, engine)
        }

        // Engines start only after all views are in place, and starting stops once stop has run.
        for (z in zones) {
            if (stopped) break
            z.engine.start()
        }
    }

    /** Зона доиграла цикл; когда доиграли все, макет завершается не раньше MIN_SHOW_MS. */
    private fun zoneDone(id: String) {
        // Only passes when complete(id) returns true.
        if (stopped || !progress.complete(id)) return
        // Example: if all zones finish at 4,000 ms, remaining is 6,000 and onAllLooped is posted;
        // at 12,000 ms it runs at once. The delayed task checks stopped again.
        val remaining = MIN_SHOW_MS - (SystemClock.elapsedRealtime() - startedAtMs)
        if (remaining <= 0) onAllLooped()
        else host.handler.postDelayed({ if (!stopped) onAllLooped() }, remaining)
    }

    /** Асинхронно декодирует фон макета; ошибку пишет в журнал. */
    private fun loadBackground(file: java.io.File) {
        // The size is read before decoding, so the bitmap is decoded for the holder size at this
        // moment.
        val (mw, mh) = size()
        val view = ImageView(host.context).apply { scaleType = ImageView.ScaleType.FIT_XY }
        holder.addView(view, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        background = view
        host.decoder.execute {
            val result = try {
                ImageDecode.decode(file, mw, mh)
            } catch (t: Throwable) {
                // Некорректный файл фона не должен ронять плеер.
                ImageDecode.Result.Failed(ImageSampling.Failure.Io(t.javaClass.simpleName))
            }
            // Results are applied on the handler, where the views are touched.
            host.handler.post {
                if (result is ImageDecode.Result.Ok) {
                    // If the layout stopped during decoding, the bitmap is recycled instead of
                    // shown, because its view has been removed.
                    if (stopped) result.bitmap.recycle() else view.setImageBitmap(result.bitmap)
                } else if (result is ImageDecode.Result.Failed && !stopped) {
                    // A missing file is logged as a warning, and any other failure as an error.
                    val level = if (result.failure == ImageSampling.Failure.Missing) "warn" else "error"
                    host.log(level, "Фон макета: не удалось открыть «${file.name}»: ${result.failure.text}")
                }
            }
        }
    }

    fun stop() {
        if (stopped) return
        stopped = true
        // Each engine is stopped before its player is released.
        for (z in zones) { z.engine.stop(); z.player.release() }
        zones.clear()
        background?.setImageDrawable(null)
        holder.removeAllViews()
    }

    fun pause() { for (z in zones) z.engine.pause() }
    fun resume() { for (z in zones) z.engine.resume() }

    /** Пересмотреть расписания всех зон. */
    fun evaluateSchedules() { for (z in zones) z.engine.evaluateSchedules() }

    /** Заморозить или разморозить все зоны. */
    fun setFrozen(frozen: Boolean) { for (z in zones) z.player.setFrozen(frozen) }

    /** Перекладывает зоны под новый размер холста, анимацию не трогая. */
    fun relayout() {
        val (mw, mh) = size()
        val byId = spec.zones.associateBy { it.id }
        for (z in zones) {
            // Zones without a matching id in spec are left where they are.
            val def = byId[z.id] ?: continue
            val rect = LayoutScaler.zoneRect(
                def.x, def.y, def.width, def.height,
                spec.width, spec.height, mw, mh,
            )
            val lp = z.view.layoutParams as FrameLayout.LayoutParams
            // layoutParams is reassigned only on a real change, which avoids needless layout
            // passes.
            if (lp.width != rect.width || lp.height != rect.height || lp.leftMargin != rect.x || lp.topMargin != rect.y) {
                lp.width = rect.width; lp.height = rect.height
                lp.leftMargin = rect.x; lp.topMargin = rect.y
                z.view.layoutParams = lp
            }
        }
    }

    private class Zone(
        val id: String,
        val view: FrameLayout,
        val player: ZonePlayer,
        val engine: ZoneEngine,
    )

    private companion object {
        /**
         * Minimum time a layout stays on screen, in milliseconds, even when all zones finish
         * sooner.
         */
        const val MIN_SHOW_MS = 10_000L
    }
}
