package com.brirenix.android.cloud

/**
 * Format specification of the full-screen clock. [format] is one of [FORMATS],
 * [color] and [bg] are the text and background colours.
 */
data class ClockSpec(
    val format: String,
    val color: Int,
    val bg: Int,
) {
    companion object {
        /**
         * DEFAULT_FORMAT is the first entry of FORMATS.
         */
        const val DEFAULT_FORMAT = "HH:mm"
        val FORMATS = listOf("HH:mm", "HH:mm:ss", "dd.MM HH:mm")
    }
}
