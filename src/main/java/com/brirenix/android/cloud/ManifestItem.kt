package com.brirenix.android.cloud

data class ManifestItem(
    val id: String,
    val order: Int,
    val mediaId: Long?,
    val name: String,
    val type: String,          // wire type string; parsed by [kind]
    val mime: String?,
    val url: String,
    val sha256: String,
    val size: Long,
    val durationMs: Long?,
    val fit: Fit,
    val enabled: Boolean = true,
    val schedule: ItemSchedule? = null,
    val text: TextSpec? = null,
    val clock: ClockSpec? = null,
    // Cloud campaign/creative reference, carried raw as the dashboard
    // sent them (String / Number).
    val campaignId: Any? = null,
    val creativeId: Any? = null,
    // Composite layout over other media items.
    val layout: LayoutSpec? = null,
    // Kept in the playlist but not treated as media; see [isMedia].
    val videoSuppressed: Boolean = false,
    // Live stream spec for stream items; see [usesDecoder].
    val stream: StreamSpec? = null,
    // Per-item trim (start/end in ms) and volume. Null volume = dashboard
    // default.
    val clipStartMs: Long = 0,
    val clipEndMs: Long? = null,
    val volume: Int? = null,
) {
    /** True when the dashboard trimmed this item (either end). */
    val hasClip: Boolean get() = clipStartMs > 0 || clipEndMs != null

    /** Parsed kind; unknown types fall back to [ItemKind.IMAGE]. */
    val kind: ItemKind
        get() = ItemKind.parse(type) ?: ItemKind.IMAGE

    /** True for video items and for streams whose kind uses the video
     *  decoder. */
    val usesDecoder: Boolean
        get() = kind == ItemKind.VIDEO || (kind == ItemKind.STREAM && stream?.kind?.usesDecoder == true)

    /**
     * Compares the raw wire string, not the parsed kind, so an unrecognised type never counts as
     * video here even though [kind] falls back to IMAGE.
     */
    val isVideo: Boolean get() = type == "video"
    /**
     * Audio files travel as type "video"; only the mime prefix tells them apart, matched
     * case-insensitively and ignoring surrounding spaces. A null mime is never audio.
     */
    val isAudio: Boolean get() = isVideo && mime?.trim()?.lowercase()?.startsWith("audio/") == true
    /**
     * Raw string check: an unknown type is not an image here, although [kind] reports it as IMAGE.
     */
    val isImage: Boolean get() = type == "image"

    /** Media items are those whose kind is media and that are not
     *  suppressed. */
    val isMedia: Boolean get() = kind.isMedia && !videoSuppressed

    /**
     * The media items this one consumes bytes for: for a composite
     * layout, the layout's files; otherwise the item alone when it's a
     * media file.
     */
    fun files(): List<ManifestItem> =
        layout?.files() ?: if (isMedia) listOf(this) else emptyList()

    /**
     * Best-effort file extension, from the name first, then the mime
     * type. HTML items always use "html".
     */
    val extension: String
        get() {
            // HTML wins before any name or mime lookup, so "page.php" still yields "html".
            if (kind == ItemKind.HTML) return "html"
            // Only the text after the last dot counts; a name with no dot gives "" and falls
            // through to the mime table.
            val fromName = name.substringAfterLast('.', "").lowercase()
            // One to five lowercase letters or digits: "clip.MP4" gives "mp4", while "a.tar-gz" or
            // "x.backup1" fall through to the mime table.
            if (fromName.matches(Regex("[a-z0-9]{1,5}"))) return fromName
            // A null or unlisted mime yields "bin".
            return when (mime?.lowercase()) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                "image/gif" -> "gif"
                "video/mp4" -> "mp4"
                "video/webm" -> "webm"
                "video/quicktime" -> "mov"
                "audio/mpeg", "audio/mp3" -> "mp3"
                "audio/wav", "audio/wave", "audio/x-wav" -> "wav"
                "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
                "audio/aac" -> "aac"
                "audio/flac", "audio/x-flac" -> "flac"
                "audio/ogg" -> "ogg"
                else -> "bin"
            }
        }

}
