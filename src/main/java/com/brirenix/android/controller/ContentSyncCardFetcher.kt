package com.brirenix.android.controller

import com.brirenix.android.cloud.ContentSync
import java.io.File

/** Файл для карт из облака через [ContentSync.downloadFile]: null — скачан, иначе текст ошибки. */
class ContentSyncCardFetcher(private val sync: ContentSync) : CardFileFetcher {
    override fun fetch(mediaId: Long, url: String?, sha256: String, size: Long?, dest: File): String? =
        sync.downloadFile(mediaId, url, sha256, size, dest)
}
