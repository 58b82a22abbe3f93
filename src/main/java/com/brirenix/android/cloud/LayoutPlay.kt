package com.brirenix.android.cloud

import java.io.File

/**
 * One layout resolved against the local cache, ready for the zone compositor to place.
 */
data class LayoutPlay(
    /** Design size. */
    val width: Int,
    val height: Int,
    val backgroundColor: Int,
    /** Null when there is no background file. */
    val backgroundFile: File?,
    val zones: List<ZonePlay>,
)
