package com.brirenix.android.cloud

/**
 * Способ показа потока. AUTO — определить по URL при воспроизведении.
 */
enum class StreamKind {
    HLS, RTSP, MJPEG, AUTO;

    /** `true` для всех способов, кроме MJPEG. */
    val usesDecoder: Boolean get() = this != MJPEG
}
