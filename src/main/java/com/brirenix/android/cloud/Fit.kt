package com.brirenix.android.cloud

/// How a stream fits the window. Unknown strings fall back to `default`.
enum class Fit {
    CONTAIN,
    COVER,
    STRETCH,
    ;

    companion object {
        /**
         * Matching ignores surrounding whitespace and letter case; null, empty or unknown input
         * returns the given default.
         */
        fun parse(
            s: String?,
            default: Fit = CONTAIN,
        ): Fit =
            when (s?.trim()?.lowercase()) {
                "contain" -> CONTAIN
                "cover" -> COVER
                "stretch" -> STRETCH
                else -> default
            }
    }
}
