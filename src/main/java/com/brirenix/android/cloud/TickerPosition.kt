package com.brirenix.android.cloud

/** Which edge of the matrix the ticker band is pinned to. */
enum class TickerPosition { TOP, BOTTOM }
