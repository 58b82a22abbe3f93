package com.brirenix.android.cloud

/**
 * Итог rotation-резолва (см. [RotationResolver]): default=0, валидный local важнее
 * manifest; невалидное/отсутствующее значение игнорируется.
 */
data class ResolvedRotation(val degrees: Int, val source: RotationSource) {
    /**
     * Uses a LinkedHashMap, so the key order stays rotation first, then source.
     */
    fun toMap(): Map<String, Any> = linkedMapOf(
        "rotation" to degrees,
        "source" to source.wire,
    )
}
