package com.brirenix.android

import android.content.Context
import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.brirenix.android.cloud.HtmlPolicy
import com.brirenix.android.cloud.WebViewTuning

import java.io.ByteArrayInputStream
import java.io.File

/**
 * Пул WebView. Ключ — (URL, режим): одинаковый сайт/HTML не поднимается дважды,
 * готовая ветка того же ключа переиспользуется без перезагрузки. Свободную ветку можно
 * прогреть заранее (preload) на скрытом оверлее. Число веток ограничено [max].
 */
class WebViewPool(
    private val context: Context,
    private val cacheDirs: () -> List<File>,
    private val log: (level: String, message: String) -> Unit,
    private val max: Int = 2,
) {
    enum class Mode { WEB, HTML }

    companion object {
        private const val TAG = "BrireNix"
        /** Пауза перед повторной попыткой создать WebView после сбоя создания. */
        const val BROKEN_RETRY_MS = 10 * 60 * 1000L
    }

    /** Ветка пула: WebView и его состояние. */
    private class Slot(val wv: WebView) {
        /** Занята зоной (идёт показ). Свободные — кандидаты на переиспользование. */
        var inUse = false
        /** Режим загруженного содержимого; входит в ключ переиспользования. */
        var mode: Mode = Mode.WEB
        /** URL загруженного контента; null — ничего не загружено. */
        var key: String? = null
        /** Колбэк ошибки показа, установленный владеющей зоной (проставляется в acquire). */
        var onError: ((String) -> Unit)? = null
        /** Загрузка этого URL завершилась ошибкой; сбрасывается при новой загрузке. */
        var failed = false
    }

    private val slots = ArrayList<Slot>(max)
    /** До этого момента (elapsedRealtime) новые WebView не создаются. */
    private var brokenUntil = 0L
    /** Каталог для БД WebView. */
    private val dbPath: String by lazy { context.getDir("webview_db", Context.MODE_PRIVATE).path }

    /** Сколько веток реально создано. */
    val size: Int get() = slots.size

    /**
     * Занять ветку под (url, mode) для [holder]: переиспользовать готовую того же ключа
     * или взять свободную и загрузить. null — пул исчерпан или WebView недоступен.
     */
    fun acquire(holder: FrameLayout, mode: Mode, url: String, width: Int, height: Int,
                onError: (String) -> Unit): WebView? {
        // Reuse requires a free slot with the same URL and mode whose last load did not fail; a
        // failed slot is reloaded through the fallback path instead of being handed out as ready.
        val reuse = slots.firstOrNull { !it.inUse && it.key == url && it.mode == mode && !it.failed }
        val slot = reuse
            ?: slots.firstOrNull { !it.inUse }
            ?: create()
            ?: return null
        slot.inUse = true
        slot.onError = onError
        attach(slot.wv, holder)
        configure(slot, mode, width, height)
        slot.wv.visibility = View.VISIBLE
        // Only a fresh or recycled slot loads; a reused slot keeps its page, so onError set above
        // now receives errors from content that was loaded earlier, possibly by preload.
        if (reuse == null) load(slot, mode, url)
        // reuse: страница уже открыта и держит этот контент — без reload.
        return slot.wv
    }

    /**
     * Прогреть ветку на скрытом оверлее. Если такой же (url, mode) уже готов/грузится —
     * ничего не делаем; иначе берётся свободная ветка или создаётся новая при месте.
     */
    fun preload(holder: FrameLayout, mode: Mode, url: String, width: Int, height: Int) {
        // Any slot counts here, including one in use, so a URL already on screen is not preloaded
        // a second time.
        if (slots.any { it.key == url && it.mode == mode && !it.failed }) return
        // Preload never marks the slot inUse, so a later acquire or preload may take it over and
        // reload it before it is shown.
        val slot = slots.firstOrNull { !it.inUse }
            ?: create()
            ?: return
        slot.onError = null             // при прогреве ошибку показывать некому
        attach(slot.wv, holder)
        configure(slot, mode, width, height)
        slot.wv.visibility = View.INVISIBLE  // скрыта до показа
        load(slot, mode, url)
    }

    /** Освободить ветку для переиспользования; колбэк ошибки снимается. */
    fun release(wv: WebView) {
        val slot = slots.firstOrNull { it.wv === wv } ?: return
        slot.inUse = false
        slot.onError = null
        // Clearing the key means a released slot can never be matched for reuse, only recycled
        // with a fresh load.
        slot.key = null                 // без загруженного контента — реюзу нечего отдать
        runCatching {
            wv.visibility = View.INVISIBLE   // не светить ушедший контент
            wv.stopLoading()
            // The blank load is expected to raise no errors and pass navigation: both error
            // callbacks and blockNavigation exempt about:blank.
            wv.loadUrl("about:blank")
        }.onFailure { AppLog.w(TAG, "WebView release", it) }
    }

    /** Уничтожить свободные ветки. */
    fun trim() {
        // Destroying a slot removes it from slots, so the filtered copy is iterated rather than
        // the live list.
        slots.filter { !it.inUse }.toList().forEach { destroy(it) }
    }

    /** Уничтожить все ветки. */
    fun destroyAll() {
        // A copy is iterated because destroy removes from slots.
        slots.toList().forEach { destroy(it) }
    }

    private fun load(slot: Slot, mode: Mode, url: String) {
        // The key is set before loadUrl so that callbacks raised during the load already see the
        // new URL and mode.
        slot.key = url
        slot.mode = mode
        slot.failed = false
        slot.wv.tag = url
        try {
            slot.wv.loadUrl(url)
        } catch (e: Throwable) {
            // A synchronous failure marks the slot failed so it is excluded from reuse and from
            // the preload duplicate check.
            slot.failed = true
            slot.onError?.invoke("loadUrl: ${e.javaClass.simpleName}")
        }
    }

    private fun attach(wv: WebView, holder: FrameLayout) {
        (wv.parent as? ViewGroup)?.let { if (it !== holder) it.removeView(wv) else return }
        holder.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun create(): Slot? {
        // The pool never holds more than max WebViews; null here makes acquire return null.
        if (slots.size >= max) return null
        // After a creation failure no attempt is made for BROKEN_RETRY_MS (10 minutes), so a
        // missing WebView provider is not retried on every call.
        if (SystemClock.elapsedRealtime() < brokenUntil) return null
        return try {
            val wv = WebView(context).apply {
                setBackgroundColor(Color.BLACK)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                isFocusable = false
                isFocusableInTouchMode = false
            }
            Slot(wv).also {
                // The client holds its own slot, so callbacks always act on the slot they were
                // created for.
                wv.webViewClient = Client(it)
                slots.add(it)
            }
        } catch (e: Throwable) {
            brokenUntil = SystemClock.elapsedRealtime() + BROKEN_RETRY_MS
            AppLog.w(TAG, "WebView unavailable", e)
            log("error", "WebView недоступен: ${e.javaClass.simpleName}")
            null
        }
    }

    /** Настройки WebView:
     *   - JS ON, DOM storage ON;
     *   - content access OFF; file access только в режиме HTML;
     *   - mixed content NEVER;
     *   - zoom OFF, многооконность OFF;
     *   - textZoom 100.
     *  В режиме HTML wide viewport и overview выключены, в WEB — включены. */
    private fun configure(slot: Slot, mode: Mode, width: Int, height: Int) {
        slot.wv.runCatching {
            settings.run {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                // Called on the pool because dbPath and the reflective call live there; runs every
                // configure, though the path never changes.
                this@WebViewPool.setDatabasePath(this)
                allowContentAccess = false
                @Suppress("DEPRECATION")
                allowFileAccess = mode == Mode.HTML
                @Suppress("DEPRECATION")
                allowFileAccessFromFileURLs = false
                @Suppress("DEPRECATION")
                allowUniversalAccessFromFileURLs = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                mediaPlaybackRequiresUserGesture = false
                textZoom = 100
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                if (mode == Mode.HTML) {
                    useWideViewPort = false
                    loadWithOverviewMode = false
                } else {
                    useWideViewPort = true
                    loadWithOverviewMode = true
                }
            }
            // Тип слоя выбирает WebViewTuning по версии API и размеру зоны.
            val layer = if (WebViewTuning.useSoftwareLayer(Build.VERSION.SDK_INT, width, height))
                View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_NONE
            // setLayerType is called only when the type changes, to avoid a needless layer rebuild
            // on each reuse.
            if (layerType != layer) setLayerType(layer, null)
        }.onFailure { AppLog.w(TAG, "WebView settings", it) }
    }

    /** Путь БД задаётся через рефлексию; отказ игнорируется — остаётся путь по умолчанию. */
    private fun setDatabasePath(s: WebSettings) {
        runCatching {
            // Any failure, including a missing method, is swallowed so configuration goes on.
            s.javaClass.getMethod("setDatabasePath", String::class.java).invoke(s, dbPath)
        }
    }

    private fun destroy(slot: Slot) {
        // Removed first so the slot is gone from the pool even if the WebView calls below throw.
        slots.remove(slot)
        runCatching {
            (slot.wv.parent as? ViewGroup)?.removeView(slot.wv)
            slot.wv.stopLoading()
            slot.wv.destroy()
        }.onFailure { AppLog.w(TAG, "WebView destroy", it) }
    }

    private fun slotError(slot: Slot, what: String) {
        slot.failed = true
        slot.onError?.invoke(what)
    }

    // -------------------------------------------------------------------------
    // Клиент. Один на ветку.
    // -------------------------------------------------------------------------

    private inner class Client(private val slot: Slot) : WebViewClient() {

        @Deprecated("API < 24 path")
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = blockNavigation(url)
        override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?) =
            blockNavigation(req?.url?.toString())

        /** В режиме HTML решает HtmlPolicy; иначе разрешены только http(s) и about:blank.
         *  true — переход отменён. */
        private fun blockNavigation(url: String?): Boolean {
            // HTML mode defers entirely to HtmlPolicy, including for a null URL.
            if (slot.mode == Mode.HTML) return HtmlPolicy.navigation(url) == HtmlPolicy.Decision.BLOCK
            // A null URL is blocked in WEB mode.
            val u = url ?: return true
            return !u.startsWith("http://", true) &&
                !u.startsWith("https://", true) &&
                u != "about:blank" // служебная выгрузка при переиспользовании ветки
        }

        /** В режиме HTML запросы, не разрешённые HtmlPolicy, получают ответ 403. */
        override fun shouldInterceptRequest(
            view: WebView?, req: WebResourceRequest?,
        ): WebResourceResponse? {
            if (slot.mode != Mode.HTML) return null
            val url = req?.url?.toString()
            // Returning null lets WebView load the request normally; cacheDirs is read on each
            // request because it is a function.
            if (HtmlPolicy.request(url, cacheDirs()) == HtmlPolicy.Decision.ALLOW) return null
            AppLog.i(TAG, "html: blocked ${url}")
            return WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }

        @Deprecated("API < 23 path")
        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView?, code: Int, desc: String?, url: String?) {
            if (url == "about:blank") return
            slotError(slot, "$code $desc")
        }

        override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
            // Subresource failures are ignored; only the main document makes the slot fail.
            if (req?.isForMainFrame != true) return
            if (req.url?.toString() == "about:blank") return
            slotError(slot, "${err?.errorCode} ${err?.description}")
        }

        /** HTTP-ошибка основного документа обрабатывается как ошибка показа. */
        override fun onReceivedHttpError(
            view: WebView?, req: WebResourceRequest?, resp: WebResourceResponse?,
        ) {
            if (req?.isForMainFrame != true) return
            slotError(slot, "HTTP ${resp?.statusCode}")
        }

        /** Ошибка сертификата: загрузка отменяется, без handler.proceed(). */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // cancel without proceed means a bad certificate always ends the load and marks the
            // slot failed.
            handler?.cancel()
            slotError(slot, "SSL error ${error?.primaryError}")
        }

        /** Процесс рендера WebView завершился: ветка уничтожается, true — приложение
         *  продолжает работу. */
        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            // The callback is captured first because destroy does not clear it but the slot is no
            // longer reachable afterwards.
            val cb = slot.onError
            destroy(slot)
            log("error", "WebView renderer gone (crash=${detail?.didCrash()})")
            cb?.invoke("renderer gone")
            // Returning true keeps the app process alive; false would let the system kill it.
            return true
        }
    }

}
