package com.brirenix.android.cloud

/**
 * Режим выключенной панели.
 */
enum class PowerOffMode(
    val wire: String,
    val ru: String,
) {
    /** Чёрный экран. */
    BLACK("black", "чёрный экран"),

    /** Чёрный экран и минимальная подсветка. */
    DIM("dim", "чёрный + минимальная подсветка"),

    /** Чёрный экран, минимальная подсветка, и системе разрешено погасить экран. */
    SLEEP("sleep", "чёрный + подсветка мин. + разрешить системе погасить экран");

    /** Следующий режим по кругу. */
    fun next(): PowerOffMode = values()[(ordinal + 1) % values().size]

    /**
     * Declaration order sets the cycle used by next(): BLACK→DIM→SLEEP→BLACK.
     */
    companion object {
        /** wire-строка → режим; `null`/неизвестное → null. */
        fun parse(v: Any?): PowerOffMode? {
            // Matching ignores case and surrounding spaces, so " DIM " parses as DIM.
            val s = v?.toString()?.trim()?.lowercase() ?: return null
            return values().firstOrNull { it.wire == s }
        }
    }
}
