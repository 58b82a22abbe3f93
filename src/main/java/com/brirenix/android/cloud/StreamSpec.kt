package com.brirenix.android.cloud

/**
 * Что за поток и с каким вариантом показа.
 */
data class StreamSpec(
    val url: String,
    val kind: StreamKind,
    val mute: Boolean,
) {
    companion object {
        /** Определить по URL способ показа. `null` — не поток (обычная web-страница).
         *  `AUTO` — поток, но что именно, не распознано. */
        fun detect(url: String): StreamKind? {
            val normalized = url.trim().lowercase()
            return when {
                normalized.startsWith("rtsp://") || normalized.startsWith("rtsps://") ->
                    StreamKind.RTSP

                normalized.startsWith("http://") || normalized.startsWith("https://") -> {
                    // `path` still includes the scheme and host, so the "mjpg"/"mjpeg" substring
                    // checks also match host names.
                    val path = normalized.substringBefore('#').substringBefore('?')
                    // This is empty when there is no '?'. The fragment is stripped first so "#a?b"
                    // is not taken as a query.
                    val query = normalized.substringBefore('#').substringAfter('?', "")
                    when {
                        // HLS is tested before MJPEG, so a URL matching both is HLS.
                        path.endsWith(".m3u8") || path.endsWith(".m3u") -> StreamKind.HLS
                        // Плейлист без расширения `.m3u8`, но с `m3u8` в параметрах запроса.
                        "m3u8" in query -> StreamKind.HLS
                        path.endsWith(".mjpg") || path.endsWith(".mjpeg") ||
                            "mjpg" in path || "mjpeg" in path ||
                            "action=stream" in query || "mjpeg" in query || "mjpg" in query ||
                            path.endsWith("/video.cgi") || path.endsWith("/videostream.cgi") ->
                            StreamKind.MJPEG

                        else -> StreamKind.AUTO
                    }
                }

                else -> null
            }
        }
    }
}
