package com.brirenix.android.cloud

/**
 * A [PitchMap] together with the [PitchMapSource] it was resolved from.
 */
data class ResolvedPitchMap(val map: PitchMap, val source: PitchMapSource) {
    /** The pitch map's own map plus the `source` wire value. */
    fun toMap(): Map<String, Any?> = LinkedHashMap<String, Any?>(map.toMap()).apply { this["source"] = source.wire }

    /** Summary: source + canvas + cell count — no positions. */
    fun summary(): Map<String, Any?> = linkedMapOf(
        "source" to source.wire,
        "canvas" to linkedMapOf("width" to map.canvasWidth, "height" to map.canvasHeight),
        "cells" to map.cells.size,
    )
}
