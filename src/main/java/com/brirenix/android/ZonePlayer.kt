package com.brirenix.android

import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.brirenix.android.cloud.DriftCorrector
import com.brirenix.android.cloud.Fit
import com.brirenix.android.cloud.HtmlPolicy
import com.brirenix.android.cloud.ItemKind
import com.brirenix.android.cloud.PlayItem
import com.brirenix.android.cloud.StatusLayout
import com.brirenix.android.cloud.StreamKind
import com.brirenix.android.cloud.StreamRetry
import com.brirenix.android.cloud.SyncMath
import com.brirenix.android.cloud.SyncState
import com.brirenix.android.cloud.TextAlign
import com.brirenix.android.cloud.TickerConfig
import com.brirenix.android.cloud.ZoneEngine
import com.brirenix.android.cloud.ZoneRenderer
import com.brirenix.android.core.ImageSampling
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Рендерер одной зоны: показывает элемент плейлиста любого вида в [root] и сообщает движку
 * (onShown / onEnded / onError / onSkipped) с тем токеном, что пришёл в [render].
 * Всё на главном потоке (`host.handler`); декод картинок — на `host.decoder`.
 */
class ZonePlayer(
    private val host: ZoneHost,
    private val root: FrameLayout,
    /** В зоне есть неподавленное видео: вью плеера создаётся сразу, а не при первом ролике. */
    hasVideo: Boolean,
    /**
     * Полноэкранная главная зона: только она играет элементы-макеты (через [LayoutPlayer]) и
     * прогревает следующую web/HTML-страницу в общем [WebViewPool]. Зона внутри макета — false.
     */
    private val main: Boolean,
    /**
     * Видео через TextureView (`view_player_texture`): кадр рисуется в общем дереве вью, поэтому
     * уживается с перекрывающимися зонами макета, поворотом и снимком холста. false — SurfaceView
     * (`view_player_surface`).
     */
    private val texture: Boolean,
    /** Масштаб размеров дизайна (TextSpec.fontPx) в пиксели зоны. */
    private val canvasScale: Float,
    /** Текущий размер зоны в px; читается при каждом показе. */
    private val size: () -> Pair<Int, Int>,
) : ZoneRenderer, VideoOwner {

    lateinit var engine: ZoneEngine

    /** Токен текущего показа. */
    private var token = 0
    /** Растёт при каждой смене контента: отложенная работа прежнего показа отбрасывается. */
    private var generation = 0
    /** onShown для текущего показа уже отправлен (READY и кадры потока приходят много раз). */
    private var shown = false
    private var frozen = host.frozen()

    /** Вью, добавленные этой зоной (WebView пула сюда не входят). */
    private val content = ArrayList<View>()
    private var playerView: PlayerView? = null
    /** Элемент на видеоплеере; null — плеер не наш. */
    private var video: PlayItem? = null
    /** Переподключение потока на видеоплеере; null — играет файл. */
    private var videoRetry: StreamRetry? = null
    private var web: WebView? = null
    private var marquee: MarqueeView? = null
    private var mjpeg: MjpegView? = null
    private var layout: LayoutPlayer? = null
    private var tick: Runnable? = null
    private var corrector: DriftCorrector? = null

    init {
        if (hasVideo) playerView()
    }

    override fun render(item: PlayItem, token: Int) {
        clear()
        this.token = token
        // Подавленное видео или поток (зона сверх лимита видео) — чёрный кадр; длительность задаёт движок.
        if (item.videoSuppressed) {
            black()
            shown(token)
            return
        }
        when (item.kind) {
            ItemKind.IMAGE -> showImage(item, token)
            ItemKind.VIDEO -> when {
                item.file == null -> engine.onSkipped(token, "«${item.name}»: ${ImageSampling.Failure.Missing.text}")
                else -> showVideo(item, token, Uri.fromFile(item.file), VideoClip.of(item), item.playerVolume)
            }
            ItemKind.HTML -> showWeb(item, token, WebViewPool.Mode.HTML, item.file?.let(HtmlPolicy::fileUrl))
            ItemKind.WEB -> showWeb(item, token, WebViewPool.Mode.WEB, item.url)
            ItemKind.TEXT -> showText(item, token)
            ItemKind.CLOCK -> showClock(item, token)
            ItemKind.STREAM -> showStream(item, token)
            ItemKind.LAYOUT -> showLayout(item, token)
        }
    }

    override fun renderIdle() {
        clear()
        black()
    }

    override fun stopAll() = clear()

    override fun pauseMedia() {
        host.video.playerOf(this)?.pause()
        layout?.pause()
    }

    override fun resumeMedia() {
        host.video.playerOf(this)?.play()
        layout?.resume()
    }

    /** Снять всё и отдать вью плеера. */
    fun release() {
        clear()
        playerView?.let { it.player = null; root.removeView(it) }
        playerView = null
    }

    /** Заморозить бегущую строку (и зоны макета). */
    fun setFrozen(frozen: Boolean) {
        this.frozen = frozen
        marquee?.setFrozen(frozen)
        layout?.setFrozen(frozen)
    }

    /** Пересмотреть расписания зон идущего макета. */
    fun evaluateSchedules() { layout?.evaluateSchedules() }

    /** Переложить зоны идущего макета под новый размер. */
    fun relayout() { layout?.relayout() }

    override fun onVideoReady() {
        val item = video ?: return
        videoRetry?.onHealthy()
        if (!shown && engine.isSynced && item.kind == ItemKind.VIDEO) startSync()
        shown(token)
    }

    override fun onVideoEnded() {
        if (video != null) engine.onEnded(token)
    }

    override fun onVideoError(message: String) {
        val item = video ?: return
        val retry = videoRetry
        if (retry == null) engine.onError(token, "«${item.name}»: видео: $message")
        else streamFailed(item, retry, message) { host.video.playerOf(this)?.run { prepare(); play() } }
    }

    private fun showImage(item: PlayItem, t: Int) {
        val file = item.file ?: return engine.onSkipped(t, "«${item.name}»: ${ImageSampling.Failure.Missing.text}")
        val (w, h) = size()
        val gen = generation
        host.decoder.execute {
            val result = try {
                ImageDecode.decode(file, w, h)
            } catch (e: Throwable) {
                ImageDecode.Result.Failed(ImageSampling.Failure.Io(e.javaClass.simpleName))
            }
            host.handler.post {
                if (gen != generation) {
                    // The item was replaced while decoding; nobody will show this bitmap.
                    (result as? ImageDecode.Result.Ok)?.bitmap?.recycle()
                    return@post
                }
                when (result) {
                    is ImageDecode.Result.Ok -> {
                        add(ImageView(host.context).apply {
                            scaleType = when (item.fit) {
                                Fit.CONTAIN -> ImageView.ScaleType.FIT_CENTER
                                Fit.COVER -> ImageView.ScaleType.CENTER_CROP
                                Fit.STRETCH -> ImageView.ScaleType.FIT_XY
                            }
                            setImageBitmap(result.bitmap)
                        })
                        shown(t)
                    }
                    is ImageDecode.Result.Failed -> {
                        val msg = "«${item.name}»: ${result.failure.text}"
                        if (result.failure == ImageSampling.Failure.Missing) engine.onSkipped(t, msg) else engine.onError(t, msg)
                    }
                }
            }
        }
    }

    private fun showVideo(item: PlayItem, t: Int, uri: Uri, clip: VideoClip, volume: Float) {
        val view = playerView()
        val player = host.video.attach(view, this)
            ?: return engine.onSkipped(t, "«${item.name}»: нет свободного видеоплеера")
        video = item
        view.visibility = View.VISIBLE
        view.resizeMode = when (item.fit) {
            Fit.CONTAIN -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            Fit.COVER -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            Fit.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
        player.setMediaItem(VideoClip.mediaItem(uri, clip))
        player.volume = volume
        player.prepare()
        player.play()
    }

    private fun showWeb(item: PlayItem, t: Int, mode: WebViewPool.Mode, url: String?) {
        if (url == null) return engine.onSkipped(t, "«${item.name}»: нет адреса")
        val (w, h) = size()
        val gen = generation
        web = host.webPool.acquire(root, mode, url, w, h) { msg ->
            if (gen == generation) engine.onError(t, "«${item.name}»: $msg")
        } ?: return engine.onSkipped(t, "«${item.name}»: WebView недоступен")
        shown(t)
    }

    private fun showText(item: PlayItem, t: Int) {
        val spec = item.text ?: return engine.onSkipped(t, "«${item.name}»: нет текста")
        // Без font_px — «авто», как у бегущей строки: шестая часть высоты зоны.
        val px = spec.fontPx?.let { it * canvasScale } ?: StatusLayout.autoTickerFont(size().second).toFloat()
        if (spec.scroll) {
            marquee = MarqueeView(host.context).also {
                add(it)
                it.configure(spec.text, spec.color, spec.bg, px, (TickerConfig.DEFAULT_SPEED * canvasScale).roundToInt())
                it.setFrozen(frozen)
            }
        } else {
            add(label(spec.color, spec.bg, px).apply {
                text = spec.text
                gravity = if (spec.align == TextAlign.LEFT) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
            })
        }
        shown(t)
    }

    private fun showClock(item: PlayItem, t: Int) {
        val spec = item.clock ?: return engine.onSkipped(t, "«${item.name}»: нет формата часов")
        val format = SimpleDateFormat(spec.format, Locale.getDefault()).apply { timeZone = host.timeZone }
        val (w, h) = size()
        val view = label(spec.color, spec.bg, h * CLOCK_HEIGHT_SHARE).apply { gravity = Gravity.CENTER }
        // The current text decides the size: it takes 90% of the width at most.
        val width = view.paint.measureText(format.format(Date()))
        if (width > w * 0.9f) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.textSize * w * 0.9f / width)
        add(view)
        ticking {
            view.text = format.format(Date())
            // Next tick on the next wall-clock second.
            1_000L - System.currentTimeMillis() % 1_000L
        }
        shown(t)
    }

    private fun showStream(item: PlayItem, t: Int) {
        val spec = item.stream ?: return engine.onSkipped(t, "«${item.name}»: нет адреса потока")
        val retry = StreamRetry()
        if (spec.kind != StreamKind.MJPEG) {
            videoRetry = retry
            return showVideo(item, t, Uri.parse(spec.url), VideoClip.NONE, if (spec.mute) 0f else item.playerVolume)
        }
        val view = MjpegView(host.context).apply { fit = item.fit }
        mjpeg = view
        add(view)
        view.start(host.streamHttp, spec.url, object : MjpegView.Listener {
            override fun onFrame() {
                retry.onHealthy()
                shown(t)
            }

            override fun onError(message: String) =
                streamFailed(item, retry, message) { view.start(host.streamHttp, spec.url, this) }

            override fun onNotMjpeg(contentType: String?) =
                engine.onError(t, "«${item.name}»: поток не MJPEG (${contentType ?: "без Content-Type"})")
        })
    }

    /**
     * Поток упал: до первого кадра — ошибка показа (движок идёт дальше); показанный поток
     * переподключается через паузу [StreamRetry].
     */
    private fun streamFailed(item: PlayItem, retry: StreamRetry, message: String, restart: () -> Unit) {
        if (!shown) return engine.onError(token, "«${item.name}»: $message")
        if (retry.shouldLog()) host.log("warn", "«${item.name}»: поток прерван ($message), переподключение")
        val gen = generation
        host.handler.postDelayed({ if (gen == generation) restart() }, retry.nextDelayMs())
    }

    private fun showLayout(item: PlayItem, t: Int) {
        // The parser rejects nested layouts; a zone inside a layout never gets one.
        val spec = item.layout
        if (!main || spec == null) return engine.onSkipped(t, "«${item.name}»: макет здесь не показывается")
        val holder = FrameLayout(host.context)
        add(holder)
        layout = LayoutPlayer(host, holder, spec, size) { engine.onEnded(t) }.also {
            it.start()
            if (frozen) it.setFrozen(true)
        }
        shown(t)
    }

    /** Первый показ элемента: движку — onShown, главной зоне — прогрев следующей страницы. */
    private fun shown(t: Int) {
        if (shown) return
        shown = true
        engine.onShown(t)
        if (main) preloadNext()
    }

    private fun preloadNext() {
        val next = engine.peekNext() ?: return
        val (w, h) = size()
        when (next.kind) {
            ItemKind.HTML -> next.file?.let { host.webPool.preload(root, WebViewPool.Mode.HTML, HtmlPolicy.fileUrl(it), w, h) }
            ItemKind.WEB -> next.url?.let { host.webPool.preload(root, WebViewPool.Mode.WEB, it, w, h) }
            else -> Unit
        }
    }

    /** Синхронный показ: раз в [SYNC_TICK_MS] сверяет позицию видео с сеткой и правит скорость или seek. */
    private fun startSync() {
        val tolerance = engine.syncToleranceMs
        val c = corrector?.takeIf { it.toleranceMs == tolerance } ?: DriftCorrector(tolerance).also { corrector = it }
        c.reset()
        host.video.playerOf(this)?.setPlaybackSpeed(1f)
        ticking {
            val player = host.video.playerOf(this)
            val offset = engine.syncOffsetMs()
            if (player != null && offset != null && !engine.paused) {
                val duration = player.duration
                val expected = SyncMath.expectedPosition(offset, duration)
                val drift = SyncMath.drift(player.currentPosition, expected, duration)
                SyncState.driftMs = drift
                when (val action = c.update(SystemClock.elapsedRealtime(), drift, expected, true)) {
                    is DriftCorrector.Action.Seek -> player.seekTo(action.toMs)
                    is DriftCorrector.Action.Speed -> player.setPlaybackSpeed(action.speed)
                    DriftCorrector.Action.None -> Unit
                }
            }
            SYNC_TICK_MS
        }
    }

    /** Запускает [step] сейчас и дальше через возвращаемую им паузу, до [clear]. */
    private fun ticking(step: () -> Long) {
        val r = object : Runnable {
            override fun run() { host.handler.postDelayed(this, step()) }
        }
        tick = r
        r.run()
    }

    /** Снимает текущий показ: таймеры, плеер, WebView, потоки, макет и свои вью. */
    private fun clear() {
        generation++
        shown = false
        tick?.let { host.handler.removeCallbacks(it) }
        tick = null
        layout?.stop()
        layout = null
        // A synced video may have left the player off unit speed.
        corrector?.takeIf { it.currentSpeed != 1f }?.let { host.video.playerOf(this)?.setPlaybackSpeed(1f); it.reset() }
        host.video.detach(this)
        video = null
        videoRetry = null
        playerView?.visibility = View.GONE
        web?.let { host.webPool.release(it) }
        web = null
        mjpeg?.stop()
        mjpeg = null
        marquee?.release()
        marquee = null
        content.forEach { root.removeView(it) }
        content.clear()
    }

    private fun playerView(): PlayerView = playerView ?: (LayoutInflater.from(host.context).inflate(
        if (texture) R.layout.view_player_texture else R.layout.view_player_surface, root, false,
    ) as PlayerView).also {
        it.useController = false
        it.visibility = View.GONE
        root.addView(it)
        playerView = it
    }

    private fun label(color: Int, bg: Int, px: Float) = TextView(host.context).apply {
        setTextColor(color)
        setBackgroundColor(bg)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
    }

    private fun black() = add(View(host.context).apply { setBackgroundColor(Color.BLACK) })

    private fun add(view: View) {
        root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        content += view
    }

    private companion object {
        const val SYNC_TICK_MS = 1_000L
        /** Высота цифр часов — половина зоны, если ширина позволяет. */
        const val CLOCK_HEIGHT_SHARE = 0.5f
    }
}
