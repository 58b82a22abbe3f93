package com.brirenix.android.cloud

/**
 * Pure zone-geometry math for the compositor, free of Android types:
 * scaling of zone rectangles and their draw order.
 */
object LayoutScaler {

    /**
     * Scale a design-space edge position to the target extent, rounding half up.
     * Edges are scaled rather than sizes, so zones sharing an edge land on the
     * same pixel and a full tiling of the design covers the target exactly.
     */
    fun scaleEdge(v: Int, design: Int, target: Int): Int {
        // A zero design size collapses every edge to 0.
        if (design <= 0) return 0 // avoids dividing by zero
        // Out-of-range edges are clamped, so the result stays within 0..target.
        val clamped = v.coerceIn(0, design)
        // Round half up: (v*target*2 + design) / (design*2).
        return (((clamped.toLong() * target * 2) + design) / (design.toLong() * 2)).toInt()
    }

    /**
     * Map a design-space rect onto a [targetW]×[targetH] view. Edges are scaled
     * independently and width/height are the difference, so edge-sharing zones
     * tile without seams or overlap on any target size.
     */
    fun zoneRect(
        x: Int, y: Int, width: Int, height: Int,
        designW: Int, designH: Int,
        targetW: Int, targetH: Int,
    ): ViewRect {
        val l = scaleEdge(x, designW, targetW)
        val t = scaleEdge(y, designH, targetH)
        val r = scaleEdge(x + width, designW, targetW)
        val b = scaleEdge(y + height, designH, targetH)
        // A negative width or height gives an empty rect rather than a negative size.
        return ViewRect(l, t, (r - l).coerceAtLeast(0), (b - t).coerceAtLeast(0))
    }

    /** Convenience over [zoneRect] that unpacks the geometry fields. */
    fun zoneRect(zone: ZoneSpec, layout: LayoutSpec, targetW: Int, targetH: Int): ViewRect =
        zoneRect(zone.x, zone.y, zone.width, zone.height, layout.width, layout.height, targetW, targetH)

    /**
     * Draw order for a zone set: ascending z, ties in declaration order (list index).
     */
    fun <T> drawOrder(zones: List<T>, z: (T) -> Int): List<T> =
        zones.withIndex().sortedWith(compareBy({ z(it.value) }, { it.index })).map { it.value }
}
