// Stand-in for androidx.media3.common.MediaItem (media3 is not on Maven Central): a URI and its clipping.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(
    val uri: Uri?,
    val clippingConfiguration: ClippingConfiguration
) {
    /** Start and end of the played part; end [C.TIME_END_OF_SOURCE] plays to the end. */
    class ClippingConfiguration private constructor(val startPositionMs: Long, val endPositionMs: Long) {
        class Builder {
            private var start = 0L
            private var end = C.TIME_END_OF_SOURCE

            fun setStartPositionMs(ms: Long): Builder = apply { start = ms }
            fun setEndPositionMs(ms: Long): Builder = apply { end = ms }
            fun build(): ClippingConfiguration = ClippingConfiguration(start, end)
        }
    }

    class Builder {
        private var uri: Uri? = null
        private var clipping = ClippingConfiguration.Builder().build()

        fun setUri(uri: Uri?): Builder = apply { this.uri = uri }
        fun setClippingConfiguration(c: ClippingConfiguration): Builder = apply { clipping = c }
        fun build(): MediaItem = MediaItem(uri, clipping)
    }
}
