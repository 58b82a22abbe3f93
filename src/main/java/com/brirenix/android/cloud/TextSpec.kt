package com.brirenix.android.cloud

/**
 * A text job to render. `fontPx` may be null when no explicit size is set.
 */
data class TextSpec(
    val text: String,
    val color: Int,
    val bg: Int,
    val fontPx: Int?,
    val align: TextAlign,
    val scroll: Boolean,
)
