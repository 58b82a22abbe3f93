package com.brirenix.android.cloud

/** A playback-control action. */
enum class PlaybackAction { NEXT, PREV, PAUSE, RESUME }
