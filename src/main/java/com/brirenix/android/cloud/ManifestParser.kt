/*
 * Turns manifest JSON text into a Manifest plus a list of warnings. parse reads the root, the
 * defaults and the video-zone cap, then hands each playlist entry to parseItem, which branches on
 * the item kind. Layout items go on to parseLayout, which calls parseItem again for each zone's
 * items with inZone set, and builds backgrounds through mediaBackground. One warnings list is
 * created in parse and passed down to every helper, which appends to it. parse itself throws
 * ManifestException only when the JSON does not parse or the version is missing or invalid;
 * everything else is skipped or replaced with a default.
 */
package com.brirenix.android.cloud

import android.graphics.Color
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses and validates the cloud manifest.
 *
 * Lenient: an invalid item is dropped with a warning instead of failing the
 * whole manifest. Playlist items are leaves and Layouts mixed, ordered by
 * `order` and then `id`. Layout zones reuse the same item validation, except
 * nested layouts are rejected.
 *
 * The device video-zone cap is set via [deviceMaxVideoZones]; a manifest may
 * pass its own `max_video_zones`, which is combined with it.
 */
object ManifestParser {
    /**
     * Device-level cap on simultaneously decoding video zones. Default 1 until
     * the real capacity is set.
     */
    @Volatile
    var deviceMaxVideoZones: Int = 1

    /**
     * Fallback used when defaults.image_duration_ms is absent or not positive. It is also the
     * duration given to non-video items that set no duration of their own.
     */
    const val DEFAULT_IMAGE_DURATION_MS = 10_000L
    /**
     * Matches exactly 64 lowercase hex characters. Callers lowercase the value first, so uppercase
     * hex in the manifest is still accepted.
     */
    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /**
     * Warnings appear in the order they were added: item warnings first, in array order, then
     * PlayerConfig warnings, then sync warnings.
     */
    data class Result(val manifest: Manifest, val warnings: List<String>)

    @Throws(ManifestException::class)
    fun parse(text: String): Result {
        val root = try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw ManifestException("manifest is not valid JSON: ${e.message}")
        }
        // A version that is present but cannot be read as a number falls back to -1 and is
        // rejected. A version of 0 is accepted.
        if (!root.has("version")) throw ManifestException("manifest has no version")
        val version = root.optInt("version", -1)
        if (version < 0) throw ManifestException("manifest version is invalid")

        val defaults = root.optJSONObject("defaults")
        // For example, image_duration_ms of 0 or -5 yields 10000.
        val defaultImageDuration = defaults?.optLongOrNull("image_duration_ms")
            ?.takeIf { it > 0 } ?: DEFAULT_IMAGE_DURATION_MS
        val defaultFit = Fit.parse(defaults?.optStringOrNull("fit"))
        // An explicit JSON null counts as absent, so the loop flag defaults to true.
        val defaultLoop = if (defaults != null && defaults.has("loop") && !defaults.isNull("loop"))
            defaults.optBoolean("loop", true) else true

        val playlist = root.optJSONObject("playlist")
        val warnings = mutableListOf<String>()
        val items = mutableListOf<ManifestItem>()
        // An out-of-range manifest value is ignored with a warning.
        val manifestCap = root.optLongOrNull("max_video_zones")?.toInt()
        // For example, max_video_zones of 7 adds this warning and passes null below, so only the
        // device cap is considered.
        if (manifestCap != null && manifestCap !in 1..4) {
            warnings.add("max_video_zones must be 1..4")
        }
        // deviceMaxVideoZones is @Volatile and read once here, so a change made during parsing
        // does not affect the manifest already being built.
        val videoZones = VideoZones.effective(deviceMaxVideoZones, manifestCap?.takeIf { it in 1..4 })
        playlist?.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped without a warning. Index i still advances, so
                // fallback ids and orders keep the original array position.
                val obj = arr.optJSONObject(i) ?: continue
                parseItem(obj, i, defaultImageDuration, defaultFit, warnings, videoZones = videoZones)?.let(items::add)
            }
        }
        // Ties on order are broken by comparing ids as strings. For example, ids "10" and "9" with
        // the same order sort as "10" before "9".
        items.sortWith(compareBy({ it.order }, { it.id }))

        // The config is read from the whole root, not only from the playlist.
        val config = PlayerConfig.fromMap(Protocol.toMap(root), warnings)
        // In sync mode the playlist is one clock-driven schedule and per-item
        // schedules do not apply; surface the conflict as a warning.
        val sync = config.sync
        if (sync != null) {
            // The built schedule is used only for its Disabled reason. The items themselves stay
            // in the manifest either way.
            SyncSchedule.build(SyncSchedule.entriesOfManifest(items), sync.epochMs).let { built ->
                if (built is SyncSchedule.Built.Disabled) warnings.add(built.reason)
            }
            // Only enabled items that carry a schedule trigger this warning.
            if (items.any { it.enabled && it.schedule != null }) {
                warnings.add("sync: item schedules are ignored while the playlist is clock-driven")
            }
        }
        return Result(
            Manifest(
                version = version,
                deviceId = root.optStringOrNull("device_id"),
                playlistName = playlist?.optStringOrNull("name"),
                imageDurationMs = defaultImageDuration,
                defaultFit = defaultFit,
                loop = defaultLoop,
                items = items,
                config = config,
                videoZones = videoZones,
            ),
            warnings
        )
    }

    /**
     * Returns null after adding a warning whenever the object is rejected. inZone is true only
     * when called from parseLayout, and labelPrefix carries that zone's label into the messages.
     */
    private fun parseItem(
        obj: JSONObject,
        i: Int,
        defaultImageDuration: Long,
        defaultFit: Fit,
        warnings: MutableList<String>,
        inZone: Boolean = false,
        labelPrefix: String = "",
        videoZones: Int = 1
    ): ManifestItem? {
        // Produces labels such as "item #3" when neither name nor id is present. For zone items it
        // is prefixed with the zone label.
        val label = labelPrefix + "item " + (obj.optStringOrNull("name") ?: obj.optStringOrNull("id") ?: "#$i")
        // Lowercased, so "VIDEO" and "video" are treated the same. A missing type shows as 'null'
        // in the warning.
        val typeWire = obj.optStringOrNull("type")?.lowercase()
        val kind = ItemKind.parse(typeWire)
        if (kind == null) {
            warnings.add("$label: unsupported type '$typeWire' skipped")
            return null
        }
        // Layouts inside zones are refused, which also keeps parseLayout from recursing.
        if (kind == ItemKind.LAYOUT && inZone) {
            warnings.add("$label: nested layout rejected")
            return null
        }

        // Same rule as defaults.loop: absent or JSON null means enabled.
        val enabled = if (obj.has("enabled") && !obj.isNull("enabled")) obj.optBoolean("enabled", true) else true
        val schedule = obj.optJSONObject("schedule")?.let {
            ItemSchedule.fromMap(Protocol.toMap(it), warnings, label)
        }
        // Without an explicit id or order, the item falls back to its array index for both, which
        // keeps array order after sorting.
        val id = obj.optStringOrNull("id") ?: i.toString()
        val order = obj.optInt("order", i)
        // A non-positive duration counts as absent.
        val itemDuration = obj.optLongOrNull("duration_ms")?.takeIf { it > 0 }
        // Collects colour warnings for this item. They are appended to the shared list only once
        // the item is built.
        val extraWarnings = mutableListOf<String>()

        val item = when (kind) {
            ItemKind.VIDEO, ItemKind.HTML, ItemKind.IMAGE -> {
                // Lowercased before matching, so the stored hash is always lowercase.
                val sha256 = obj.optStringOrNull("sha256")?.lowercase()
                val mediaId = obj.optLongOrNull("media_id")
                val url = obj.optStringOrNull("url") ?: ""
                if (sha256 == null || !SHA256.matches(sha256)) {
                    warnings.add("$label: bad sha256"); return null
                }
                // An empty url string counts the same as a missing one; media_id alone is enough.
                if (url.isEmpty() && mediaId == null) {
                    warnings.add("$label: no url"); return null
                }
                // The extension is used only in the fallback name, for example "<sha256>.mp4".
                val ext = when (kind) {
                    ItemKind.VIDEO -> "mp4"
                    ItemKind.HTML -> "html"
                    else -> "jpg"
                }
                // A negative size is clamped to -1, and an absent size is also -1. A positive
                // duration_ms wins; otherwise images and HTML get the default duration, while
                // videos get null.
                val mediaItem = ManifestItem(
                    id = id,
                    order = order,
                    mediaId = mediaId,
                    name = obj.optStringOrNull("name") ?: "$sha256.$ext",
                    type = kind.wire,
                    mime = obj.optStringOrNull("mime"),
                    url = url,
                    sha256 = sha256,
                    size = obj.optLongOrNull("size")?.coerceAtLeast(-1L) ?: -1L,
                    durationMs = itemDuration ?: if (kind != ItemKind.VIDEO) defaultImageDuration else null,
                    fit = Fit.parse(obj.optStringOrNull("fit"), defaultFit),
                    enabled = enabled,
                    schedule = schedule
                )
                // Only video items receive clip and volume options.
                if (kind == ItemKind.VIDEO) withVideoOptions(mediaItem, obj, label, warnings) else mediaItem
            }

            ItemKind.LAYOUT -> {
                // A null result drops the whole layout item. The reasons were already added to
                // warnings inside parseLayout.
                val spec = parseLayout(obj, id, label, defaultImageDuration, defaultFit, warnings, videoZones) ?: return null
                // The layout has no default duration: durationMs is whatever duration_ms gave,
                // possibly null.
                base(obj, id, order, kind, "", 0, enabled, schedule).copy(
                    durationMs = itemDuration, layout = spec
                )
            }

            ItemKind.STREAM -> {
                // The url is trimmed before detection. A null kind from StreamSpec.detect rejects
                // the item.
                val url = obj.optStringOrNull("url")?.trim()
                val streamKind = url?.let { StreamSpec.detect(it) }
                if (url == null || streamKind == null) {
                    warnings.add("$label: stream item needs an http(s):// or rtsp:// url")
                    return null
                }
                // A stream without duration_ms is kept, with the default duration, rather than
                // rejected.
                if (itemDuration == null) {
                    warnings.add("$label: stream without duration_ms, $defaultImageDuration ms used")
                }
                // Streams are muted unless mute is explicitly false.
                val mute = if (obj.has("mute") && !obj.isNull("mute")) obj.optBoolean("mute", true) else true
                base(obj, id, order, kind, url, itemDuration ?: defaultImageDuration, enabled, schedule).copy(
                    fit = Fit.parse(obj.optStringOrNull("fit"), defaultFit),
                    stream = StreamSpec(url, streamKind, mute)
                )
            }

            ItemKind.WEB -> {
                // A web item is a live web page, not a cached file.
                val url = obj.optStringOrNull("url")?.trim()
                if (url.isNullOrEmpty() || !(url.startsWith("http://", true) || url.startsWith("https://", true))) {
                    warnings.add("$label: web item needs an http(s) url")
                    return null
                }
                base(obj, id, order, kind, url, itemDuration ?: defaultImageDuration, enabled, schedule)
            }

            ItemKind.TEXT -> {
                // Text that is missing, null, empty or whitespace-only rejects the item.
                val text = if (obj.has("text") && !obj.isNull("text")) obj.optString("text") else ""
                if (text.isBlank()) {
                    warnings.add("$label: text item without text"); return null
                }
                val map = Protocol.toMap(obj)
                val textItem = base(obj, id, order, kind, "", itemDuration ?: defaultImageDuration, enabled, schedule)
                val color = Colors.parseOr(map["color"], Color.WHITE, "$label color", extraWarnings)
                val bg = Colors.parseOr(map["bg"], Color.BLACK, "$label bg", extraWarnings)
                // A font_px outside 4..2000 silently becomes null with no warning. For example, 3
                // gives null.
                val fontPx = obj.optLongOrNull("font_px")?.toInt()?.takeIf { it in 4..2000 }
                // Only "left", in any case, aligns left. Every other value, including "right",
                // centers.
                val align = if (obj.optStringOrNull("align")?.lowercase() == "left") TextAlign.LEFT else TextAlign.CENTER
                val scroll = obj.optBoolean("scroll", false)
                textItem.copy(text = TextSpec(text, color, bg, fontPx, align, scroll))
            }

            ItemKind.CLOCK -> {
                val map = Protocol.toMap(obj)
                val rawFormat = obj.optStringOrNull("format")
                // An absent format falls back to HH:mm silently; only an unknown format adds a
                // warning.
                val format = rawFormat?.takeIf { it in ClockSpec.FORMATS } ?: run {
                    if (rawFormat != null) {
                        warnings.add("$label: unsupported clock format '$rawFormat', HH:mm used")
                    }
                    "HH:mm"
                }
                base(obj, id, order, kind, "", itemDuration ?: defaultImageDuration, enabled, schedule).copy(
                    clock = ClockSpec(
                        format,
                        Colors.parseOr(map["color"], Color.WHITE, "$label color", extraWarnings),
                        Colors.parseOr(map["bg"], Color.BLACK, "$label bg", extraWarnings)
                    )
                )
            }
        }

        // Colour warnings land after any other warnings for the same item.
        extraWarnings.forEach { warnings.add(it) }
        // Campaign and creative ids are attached to every kind of item, including layouts.
        return item.copy(
            campaignId = popId(obj, "campaign_id"),
            creativeId = popId(obj, "creative_id")
        )
    }

    /**
     * Parses a Layout item: a fixed canvas with a background and a list of
     * Zones. Each zone contains an item sequence validated by the same rules
     * as playlist Items (nested layouts are rejected). Malformed zones are
     * dropped with a warning; a layout without any valid zone is dropped
     * entirely. At most [videoZones] zones may decode video; further video
     * zones keep their slot but render their videos black.
     */
    private fun parseLayout(
        o: JSONObject,
        id: String,
        label: String,
        defaultImageDuration: Long,
        defaultFit: Fit,
        warnings: MutableList<String>,
        videoZones: Int = 1
    ): LayoutSpec? {
        // Missing dimensions become 0 and so fail the range check below.
        val width = o.optLongOrNull("width")?.toInt() ?: 0
        val height = o.optLongOrNull("height")?.toInt() ?: 0
        if (width !in 1..16384 || height !in 1..16384) {
            warnings.add("$label: layout needs width/height 1..16384")
            return null
        }
        val extra = mutableListOf<String>()
        // Backgrounds: a color string fills the canvas with a color; a
        // Media-Object spec (or a bare number as media id shorthand) gives a
        // background image scaled to the whole canvas.
        val backgroundRaw = o.opt("background")
        // Both values are assigned exactly once in every branch of the when, which lets them be
        // vals.
        val backgroundColor: Int
        val backgroundItem: ManifestItem?
        when (backgroundRaw) {
            is String -> {
                // A numeric string is background.media_id in string clothing.
                val asId = backgroundRaw.trim().takeIf { it.matches(Regex("\\d{1,18}")) }?.toLongOrNull()
                // For example, "42" is used as media id 42, while "#ff0000" is not all digits and
                // goes to the colour parser.
                if (asId != null) {
                    backgroundColor = Color.BLACK
                    backgroundItem = mediaBackground(warnings, label, id, o.optJSONObject("background_media"), asId)
                } else {
                    backgroundColor = Colors.parseOr(backgroundRaw, Color.BLACK, "$label background", extra)
                    backgroundItem = null
                }
            }
            is Int, is Long -> {
                // The canvas colour stays black behind the image background.
                backgroundColor = Color.BLACK
                backgroundItem = mediaBackground(
                    warnings, label, id, o.optJSONObject("background_media"), backgroundRaw.toLong()
                )
            }
            is Number -> {
                backgroundColor = Color.BLACK
                // A whole, non-negative double below 1e15 is used as an id: 42.0 gives 42, while
                // 42.5 or -1.0 gives the warning.
                val asDouble = backgroundRaw.toDouble()
                val asId = if (asDouble == kotlin.math.floor(asDouble) && asDouble >= 0
                    && asDouble < 1e15) asDouble.toLong() else null
                backgroundItem = if (asId != null) {
                    mediaBackground(warnings, label, id, o.optJSONObject("background_media"), asId)
                } else {
                    warnings.add("$label: bad background, black used"); null
                }
            }
            is JSONObject -> {
                // Here the background object itself is the media spec, and there is no separate id
                // fallback.
                backgroundColor = Color.BLACK
                backgroundItem = mediaBackground(warnings, label, id, backgroundRaw, null)
            }
            else -> {
                backgroundColor = Color.BLACK
                // An absent or null background is silently black. Other types, such as booleans or
                // arrays, also get a warning.
                if (backgroundRaw != null && backgroundRaw != JSONObject.NULL) {
                    warnings.add("$label: bad background, black used")
                }
                backgroundItem = null
            }
        }
        val zonesArr = o.optJSONArray("zones")
        val zones = mutableListOf<ZoneSpec>()
        // Ids of the zones allowed to decode video, in zone order. Its size is compared against
        // videoZones.
        val videoZoneIds = mutableListOf<String>()
        if (zonesArr != null) {
            for (zi in 0 until zonesArr.length()) {
                // Non-object zones are skipped without a warning.
                val zo = zonesArr.optJSONObject(zi) ?: continue
                val zoneId = zo.optStringOrNull("id") ?: zi.toString()
                val zoneName = zo.optStringOrNull("name")
                val zLabel = "$label zone ${zoneName ?: zoneId}"
                val x = zo.optLongOrNull("x")?.toInt() ?: 0
                val y = zo.optLongOrNull("y")?.toInt() ?: 0
                val w = zo.optLongOrNull("width")?.toInt() ?: 0
                val h = zo.optLongOrNull("height")?.toInt() ?: 0
                // The zone origin must lie inside the canvas, but its size may overflow, because
                // it is clamped later. For example, on a 1920-wide canvas, x=1800 with width 400
                // becomes width 120.
                if (w <= 0 || h <= 0 || x < 0 || y < 0 || x >= width || y >= height) {
                    warnings.add("$zLabel: bad rectangle, skipped")
                    continue
                }
                // Only accepted zones are compared, so an earlier zone that was rejected does not
                // block a later zone with the same id.
                if (zones.any { it.id == zoneId }) {
                    warnings.add("$zLabel: duplicate zone id, skipped")
                    continue
                }
                val zoneItems = mutableListOf<ManifestItem>()
                zo.optJSONArray("items")?.let { a ->
                    for (ii in 0 until a.length()) {
                        val io = a.optJSONObject(ii) ?: continue
                        // videoZones is not passed here; zone items never reach parseLayout,
                        // because layouts are rejected when inZone is set.
                        parseItem(io, ii, defaultImageDuration, defaultFit, warnings,
                            inZone = true, labelPrefix = "$zLabel: ")?.let(zoneItems::add)
                    }
                }
                // Zone items use the same order-then-id ordering as the playlist.
                zoneItems.sortWith(compareBy({ it.order }, { it.id }))
                // Only the first videoZones zones with videos may decode;
                // further video zones keep their slot but their videos render
                // black (the zone is never dropped).
                val finalItems = if (zoneItems.any { it.usesDecoder }) {
                    // For example, with videoZones 2 and video zones A, B and C in order, A and B
                    // decode, and C gets the warning listing 'A', 'B'.
                    if (videoZoneIds.size < videoZones) {
                        videoZoneIds.add(zoneId)
                        zoneItems
                    } else {
                        warnings.add(
                            if (videoZones == 1) "$zLabel: only one zone may play video (zone '${videoZoneIds[0]}'); its videos are shown black"
                            else "$zLabel: only $videoZones zones may play video on this device (${videoZoneIds.joinToString(", ") { "'$it'" }}); its videos are shown black"
                        )
                        // Only decoder-using items are flagged; other items in the same zone play
                        // normally.
                        zoneItems.map { if (it.usesDecoder) it.copy(videoSuppressed = true) else it }
                    }
                } else zoneItems
                zones.add(
                    ZoneSpec(
                        id = zoneId,
                        name = zoneName ?: zoneId,
                        x = x,
                        y = y,
                        // Clamp the zone to the canvas.
                        width = minOf(w, width - x),
                        height = minOf(h, height - y),
                        z = zo.optLongOrNull("z")?.toInt() ?: zi,
                        loop = if (zo.has("loop") && !zo.isNull("loop")) zo.optBoolean("loop", true) else true,
                        items = finalItems
                    )
                )
            }
        }
        // Background colour warnings are appended after all zone warnings.
        extra.forEach { warnings.add(it) }
        // A valid background alone is not enough; at least one zone must survive.
        if (zones.isEmpty()) {
            warnings.add("$label: layout without valid zones skipped")
            return null
        }
        return LayoutSpec(width, height, backgroundColor, backgroundItem, zones)
    }

    /** Builds the background image item for a media-object background
        spec. Like any image it needs a sha256 and either a url or a
        media id. */
    private fun mediaBackground(
        warnings: MutableList<String>,
        label: String,
        id: String,
        obj: JSONObject?,
        mediaId: Long?
    ): ManifestItem? {
        // A media_id inside the object takes precedence over the id passed in from a numeric
        // background.
        val sha256 = obj?.optStringOrNull("sha256")?.lowercase()
        val backgroundMediaId = obj?.optLongOrNull("media_id") ?: mediaId
        val url = obj?.optStringOrNull("url") ?: ""
        // The object is required even when a numeric mediaId was passed. A numeric background
        // without a background_media object therefore ends here with a warning.
        if (obj == null || sha256 == null || !SHA256.matches(sha256) || (backgroundMediaId == null && url.isEmpty())) {
            warnings.add("$label: bad background media, black used")
            return null
        }
        // Without a name, this falls back to "<sha256>.jpg", whatever the actual image type.
        val name = obj.optStringOrNull("name") ?: "$sha256.jpg"
        // The id is derived from the layout id, for example "L1/background". STRETCH fills the
        // whole canvas, and a null duration means it never advances.
        return ManifestItem(
            id = "$id/background",
            order = 0,
            mediaId = backgroundMediaId,
            name = name,
            type = ItemKind.IMAGE.wire,
            mime = obj.optStringOrNull("mime"),
            url = url,
            sha256 = sha256,
            size = obj.optLongOrNull("size")?.coerceAtLeast(-1L) ?: -1L,
            durationMs = null,
            fit = Fit.STRETCH
        )
    }

    /** Video options: clip_start_ms / clip_end_ms / volume. */
    private fun withVideoOptions(
        item: ManifestItem,
        o: JSONObject,
        label: String,
        warnings: MutableList<String>
    ): ManifestItem {
        // An absent clip_start_ms means playback starts at 0.
        var clipStart = o.optLongOrNull("clip_start_ms") ?: 0L
        var clipEnd = o.optLongOrNull("clip_end_ms")
        // For example, -500 becomes 0 with a warning.
        if (clipStart < 0) {
            warnings.add("$label: clip_start_ms < 0 ignored")
            clipStart = 0
        }
        // Checked against the already-corrected start. For example, a start of -500 and an end of
        // 0 become 0 and null.
        if (clipEnd != null && clipEnd <= clipStart) {
            warnings.add("$label: clip_end_ms <= clip_start_ms ignored")
            clipEnd = null
        }
        var volume: Int? = null
        // A volume outside 0..100 adds a warning and stays null, rather than being clamped.
        o.optLongOrNull("volume")?.let {
            if (it in 0L..100L) volume = it.toInt() else warnings.add("$label: volume must be 0..100")
        }
        return item.copy(clipStartMs = clipStart, clipEndMs = clipEnd, volume = volume)
    }

    /** campaign_id / creative_id: a string stays as is, an integral number
     * becomes a Long, any other number stays a Double. */
    private fun popId(o: JSONObject, key: String): Any? {
        // Absent and explicit null both give null.
        if (!o.has(key) || o.isNull(key)) return null
        // For example, 12.0 becomes 12L and 12.5 stays 12.5, while booleans or nested objects
        // yield null.
        return when (val v = o.opt(key)) {
            is String -> v
            is Int, is Long -> v.toLong()
            is Number -> v.toDouble().let { d ->
                if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e15) d.toLong() else d
            }
            else -> null
        }
    }

    /** Shared base for every [ItemKind]; kind-specific payloads are set via copy(). */
    private fun base(
        obj: JSONObject,
        id: String,
        order: Int,
        kind: ItemKind,
        url: String,
        durationMs: Long,
        enabled: Boolean,
        schedule: ItemSchedule?
    ) = ManifestItem(
        id = id,
        order = order,
        mediaId = null,
        name = obj.optStringOrNull("name") ?: "${kind.wire} $id",
        type = kind.wire,
        mime = null,
        url = url,
        sha256 = "",
        size = 0,
        durationMs = durationMs,
        fit = Fit.CONTAIN,
        enabled = enabled,
        schedule = schedule
    )
}
