package com.brirenix.android.cloud

/**
 * Чистый rotation-резолв: валидный local важнее manifest; без валидных
 * значений — 0° с источником manifest. Допустимы только 0/90/180/270.
 */
object RotationResolver {
    val ALLOWED = listOf(0, 90, 180, 270)

    fun isValid(deg: Int?): Boolean = deg != null && deg in ALLOWED

    /**
     * The local value wins only when it is valid. Otherwise the manifest value is used, or 0 if
     * that is invalid too, and the source is still MANIFEST.
     */
    fun resolve(local: Int?, manifest: Int): ResolvedRotation =
        if (isValid(local)) {
            ResolvedRotation(local!!, RotationSource.LOCAL)
        } else {
            ResolvedRotation(if (isValid(manifest)) manifest else 0, RotationSource.MANIFEST)
        }

    /**
     * Следующий local override: null → 0 → 90 → 180 → 270; на 270 следующий шаг
     * СБРАСЫВАЕТ override (null = manifest-источник)
     */
    fun nextLocal(current: Int?): Int? = when (current) {
        // A value outside ALLOWED, such as 45, gives indexOf -1, so the next value is 0.
        null -> 0
        270 -> null
        else -> ALLOWED.getOrNull(ALLOWED.indexOf(current) + 1)
    }

    /** Число 0/90/180/270 или строка "90"/"90°"; иное (в т.ч. дробное) — null */
    fun parse(v: Any?): Int? {
        // A double like 90.0 is accepted, 90.5 gives null, and the string " 180° " parses to 180.
        val n: Int = when (v) {
            is Number -> if (v.toDouble() == Math.floor(v.toDouble())) v.toInt() else return null
            is String -> v.trim().removeSuffix("°").trim().toIntOrNull() ?: return null
            else -> return null
        }
        return if (n in ALLOWED) n else null
    }
}
