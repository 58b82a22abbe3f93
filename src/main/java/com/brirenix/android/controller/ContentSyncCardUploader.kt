/*
 * Forwards card file uploads to ContentSync.uploadFile with the command's url as commandUrl; only
 * the second overload passes deadlineAtMs, the first leaves uploadFile's default.
 */
package com.brirenix.android.controller

import com.brirenix.android.cloud.ContentSync

/** Загрузка файла карты в облако через [ContentSync.uploadFile]; [url] — адрес из команды. */
class ContentSyncCardUploader(private val sync: ContentSync) : CardFileUploader {
    override fun upload(data: ByteArray, headers: Map<String, String>, url: String?): Map<String, Any?> =
        sync.uploadFile(data, headers, commandUrl = url)

    override fun upload(data: ByteArray, headers: Map<String, String>, url: String?, deadlineAtMs: Long): Map<String, Any?> =
        sync.uploadFile(data, headers, commandUrl = url, deadlineAtMs = deadlineAtMs)
}
