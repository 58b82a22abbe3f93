package com.brirenix.android.controller

import java.io.File

/**
 * Скачивание файла медиа [mediaId] по [url] в локальный файл [dest].
 */
interface CardFileFetcher {
    /**
     * Returns a string; what it holds is up to the implementation.
     */
    fun fetch(mediaId: Long, url: String?, sha256: String, size: Long?, dest: File): String?
}
