package com.brirenix.android.cloud

/**
 * MJPEG-поток: `multipart/x-mixed-replace; boundary=...`, каждая часть — один JPEG.
 */
object Mjpeg {

    /** Контент-тайп похож на MJPEG-стрим. */
    fun isMultipart(contentType: String?): Boolean {
        val ct = contentType?.trim()?.lowercase() ?: return false
        return ct.startsWith("multipart/x-mixed-replace")
    }

    /** Достаёт границу (boundary) из `Content-Type`, без дефисов спереди. */
    fun boundary(contentType: String?): String? {
        contentType ?: return null
        for (raw in contentType.split(';').drop(1)) {
            val p = raw.trim()
            val eq = p.indexOf('=')
            if (eq <= 0) continue
            val k = p.substring(0, eq).trim()
            if (k.equals("boundary", ignoreCase = true)) {
                val v = p.substring(eq + 1).trim().trim('"')
                return (if (v.startsWith("--")) v.substring(2) else v).ifEmpty { null }
            }
        }
        return null
    }

    /** Предел размера одного кадра. */
    const val MAX_FRAME_BYTES = 8 * 1024 * 1024
}
