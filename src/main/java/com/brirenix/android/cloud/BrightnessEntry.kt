package com.brirenix.android.cloud

/** Brightness entry: from minute [minute] of the day on, the brightness is [value]. */
data class BrightnessEntry(
    val minute: Int,
    val value: Int,
)
