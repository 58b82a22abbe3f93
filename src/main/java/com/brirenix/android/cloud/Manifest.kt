package com.brirenix.android.cloud

/**
 * The cloud manifest: describes a playlist for the player, with the
 * files each item needs and their SHA-256 for integrity.
 */
data class Manifest(
    val version: Int,
    val deviceId: String?,
    val playlistName: String?,
    val imageDurationMs: Long,
    val defaultFit: Fit,
    val loop: Boolean,
    val items: List<ManifestItem>,
    /**
     * Device configuration (`config` block). Falls back to
     * [PlayerConfig.DEFAULT] when none is given.
     */
    val config: PlayerConfig = PlayerConfig.DEFAULT,
    /** Zones that may decode video: the device's limit combined with `max_video_zones`. */
    val videoZones: Int = 1,
) {
    /** `true` if the manifest carries no items — there's nothing to play. */
    val isEmpty: Boolean get() = items.isEmpty()

    /**
     * The flat list of files the player must have on disk to play the
     * current manifest, gathered from every item's `files()`.
     */
    val mediaItems: List<ManifestItem>
        get() = items.flatMap { it.files() }

    /**
     * Distinct media items keyed on `sha256` — the same file may belong
     * to multiple playlist items.
     */
    fun distinctFiles(): List<ManifestItem> = mediaItems.distinctBy { it.sha256 }

    /** Sum of the sizes of the distinct files. */
    fun totalBytes(): Long = distinctFiles().sumOf { it.size }
}
