/*
 * Holds a resolved interface rotation and its source, and turns them into a report map or a UI
 * label.
 */
package com.brirenix.android.cloud

/**
 * Итог UI-rotation-резолва: поворот интерфейса и его источник.
 */
data class ResolvedUiRotation(
    val degrees: Int,
    val uiOnlyDegrees: Int,
    val source: UiRotationSource,
) {
    /**
     * Only degrees and the source's wire value go into the map; uiOnlyDegrees is left out.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "rotation" to degrees,
        "source" to source.wire,
    )

    val text: String get() = "${degrees}° (${source.ru})"
}
