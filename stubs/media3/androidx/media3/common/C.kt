// Stand-in for androidx.media3.common.C (media3 is not on Maven Central): the constants the app reads.
package androidx.media3.common

object C {
    /** Clip end meaning "to the end of the source". */
    const val TIME_END_OF_SOURCE: Long = Long.MIN_VALUE

    /** A time that is not known, such as the duration of a live stream. */
    const val TIME_UNSET: Long = Long.MIN_VALUE + 1
}
