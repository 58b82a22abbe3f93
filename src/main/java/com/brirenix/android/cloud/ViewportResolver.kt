package com.brirenix.android.cloud

/**
 * Выбор итогового viewport по приоритету и клиппинг сегмента окном устройства:
 * окно **клиппится** по границам устройства — выпавшая за экран доля не рисуется.
 */
object ViewportResolver {

    /**
     * local → manifest → controller → целое окно. Кандидат, дающий пустое
     * пересечение с окном (весь сегмент мимо экрана), пропускается ради
     * следующего.
     */
    fun resolve(
        windowW: Int,
        windowH: Int,
        local: ViewRect?,
        manifest: ViewRect?,
        controller: ViewRect?,
    ): ResolvedViewport {
        // A zero or negative window would make every clip empty, so at least 1×1 is used.
        val w = windowW.coerceAtLeast(1)
        val h = windowH.coerceAtLeast(1)
        val candidates = listOf(
            local to ViewportSource.LOCAL,
            manifest to ViewportSource.MANIFEST,
            controller to ViewportSource.CONTROLLER,
        )
        // The first candidate that overlaps the window wins; later ones are ignored even if valid.
        for ((raw, source) in candidates) {
            if (raw == null) continue
            val clipped = clip(raw, w, h) ?: continue
            return ResolvedViewport(clipped, source)
        }
        return ResolvedViewport(ViewRect(0, 0, w, h), ViewportSource.WINDOW)
    }

    /** Пересечение сегмента с окном; null — пустое пересечение. */
    fun clip(r: ViewRect, windowW: Int, windowH: Int): ViewRect? {
        // Starting at or past the window edge overlaps nothing; for window 1920 wide, x=1920 gives
        // null.
        if (r.x >= windowW || r.y >= windowH || r.width <= 0 || r.height <= 0) return null
        val x = r.x.coerceAtLeast(0)
        val y = r.y.coerceAtLeast(0)
        // For x=1500, width 960 and window 1920, width becomes 1920-1500=420.
        val w = minOf(r.right, windowW) - x
        val h = minOf(r.bottom, windowH) - y
        if (w <= 0 || h <= 0) return null
        return ViewRect(x, y, w, h)
    }

    /** Центрирование контента `cw×ch` в уже клиппнутом viewport `vp`. */
    fun placement(vp: ViewRect, cw: Int, ch: Int): Pair<Int, Int> =
        (vp.x + (vp.width - cw) / 2) to (vp.y + (vp.height - ch) / 2)

    /** Размер контента с учётом поворота: при 90/270 стороны viewport меняются местами. */
    fun contentSize(vp: ViewRect, rotation: Int): Pair<Int, Int> =
        when (rotation) {
            // Other rotation values, including negatives, keep the sides unchanged.
            90, 270 -> vp.height to vp.width
            else -> vp.width to vp.height
        }
}
