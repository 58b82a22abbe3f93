package com.brirenix.android.cloud

/**
 * A description of what to render: canvas size, background colour and media, and zones.
 */
data class LayoutSpec(
    val width: Int,
    val height: Int,
    val backgroundColor: Int,
    val backgroundMedia: ManifestItem?,
    val zones: List<ZoneSpec>,
) {
    /** Every media item this layout plays, background first then zones — the download set. */
    fun files(): List<ManifestItem> =
        listOfNotNull(backgroundMedia) + zones.flatMap { z -> z.items.filter { it.isMedia } }

    /**
     * MAX_SIZE is only declared here; nothing in this class checks width or height against it, so
     * any bound is enforced by whoever builds the spec.
     */
    companion object {
        /** Upper bound for a layout's width and height. */
        const val MAX_SIZE = 16384
    }
}
