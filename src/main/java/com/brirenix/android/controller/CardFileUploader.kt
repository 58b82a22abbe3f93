package com.brirenix.android.controller

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

/**
 * Заливка файла на карту.
 */
interface CardFileUploader {
    /** Отправляет [data] с заголовками [headers] на [url] и возвращает ответ. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun upload(data: ByteArray, headers: Map<String, String>, url: String?): Map<String, Any?>

    /**
     * Вариант со сроком [deadlineAtMs]; по умолчанию срок не учитывается и
     * вызов уходит в трёхаргументную форму.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun upload(data: ByteArray, headers: Map<String, String>, url: String?, deadlineAtMs: Long): Map<String, Any?> =
        upload(data, headers, url)
}
