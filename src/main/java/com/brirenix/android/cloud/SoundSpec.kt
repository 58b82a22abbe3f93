/*
 * Turns a loosely typed argument map into a checked sound playback spec, or a readable error, and
 * derives a cache file extension. fromArgs checks media_id, sha256, url and volume in that order
 * and returns on the first failure, so exactly one element of the pair is non-null.
 */
package com.brirenix.android.cloud

/**
 * Спецификация воспроизведения звука: media_id, sha256 содержимого и параметры
 * проигрывания. size может отсутствовать, отсюда nullable.
 */
data class SoundSpec(
    val mediaId: Long,
    /** http(s) URL файла или null. */
    val url: String?,
    val sha256: String,
    val size: Long?,
    val mime: String?,
    val name: String,
    val volume: Int,
) {
    /** Расширение кэшируемого файла: из name, иначе из mime, иначе bin. */
    val extension: String
        get() {
            // With no dot the default "" fails the regex below and falls through to mime;
            // "Bell.MP3" yields "mp3".
            val fromName = name.substringAfterLast('.', "").lowercase()
            if (fromName.matches(Regex("[a-z0-9]{1,5}"))) return fromName
            return when (mime?.lowercase()) {
                "audio/mpeg" -> "mp3"
                "audio/mp4" -> "m4a"
                "audio/aac" -> "aac"
                "audio/ogg" -> "ogg"
                "audio/wav" -> "wav"
                "audio/flac" -> "flac"
                else -> "bin"
            }
        }

    companion object {
        private val SHA = Regex("^[0-9a-f]{64}$")

        /**
         * Разбор аргументов команды. Второе значение непустое = ошибка в
         * человеческом виде. Отсутствие числовой громкости означает 100.
         */
        fun fromArgs(args: Map<String, Any?>): Pair<SoundSpec?, String?> {
            // Numbers are truncated (12.7 gives 12), but the string "12.7" fails to parse and
            // becomes an error.
            val mediaId = when (val v = args["media_id"]) {
                is Number -> v.toLong()
                else -> v?.toString()?.toLongOrNull()
            } ?: return Pair(null, "args.media_id обязателен")
            // Lowercasing first lets uppercase hex pass, and the stored hash is always lowercase.
            val sha = args["sha256"]?.toString()?.lowercase()?.takeIf { it.matches(SHA) }
                ?: return Pair(null, "args.sha256 неверный")
            // A blank url becomes null, which is allowed; the scheme check is case-insensitive.
            val url = args["url"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            if (url != null && !url.startsWith("https://", true) && !url.startsWith("http://", true)) {
                return Pair(null, "args.url неверный")
            }
            // A non-numeric volume such as the string "50" is silently treated as 100, not as an
            // error.
            val volume = (args["volume"] as? Number)?.toInt() ?: 100
            if (volume !in 0..100)
                return Pair(null, "args.volume должно быть 0..100")
            // Zero or negative sizes are stored as unknown.
            val size = (args["size"] as? Number)?.toLong()?.takeIf { it > 0 }
            val mime = args["mime"]?.toString()
            val name = args["name"]?.toString() ?: "sound $mediaId"
            return Pair(SoundSpec(mediaId, url, sha, size, mime, name, volume), null)
        }
    }
}
