package com.brirenix.android

import android.content.Context
import android.os.Handler

import com.brirenix.android.cloud.LocalMoment

import java.util.TimeZone
import java.util.concurrent.ExecutorService

import okhttp3.OkHttpClient

/**
 * Контракт того, от чего зависит зона: общие пулы и петли, контекст,
 * состояние режима и методы хоста.
 */
interface ZoneHost {
    // --- Общие пулы / петли ---
    val handler: Handler
    /**
     * Shared executor; a zone must not shut it down.
     */
    val decoder: ExecutorService
    val video: VideoHub
    /**
     * Shared WebView pool; zones must release what they acquire.
     */
    val webPool: WebViewPool

    // --- Контекст ---
    val context: Context
    /**
     * Zone used for local time calculations.
     */
    val timeZone: TimeZone
    val streamHttp: OkHttpClient

    // --- Состояние режима ---
    fun popEnabled(): Boolean
    /**
     * Whether playback is currently frozen.
     */
    fun frozen(): Boolean

    // --- Лог / статистика показов ---
    fun log(level: String, message: String)
    /**
     * Records one play entry for the statistics.
     */
    fun recordPlay(entry: Map<String, Any?>)

    // --- Часы ---
    fun moment(): LocalMoment
}
