// Stand-in for androidx.media3.common.PlaybackException (media3 is not on Maven Central).
package androidx.media3.common

/** A playback failure, named by [errorCodeName] as media3 names its error codes. */
class PlaybackException(val errorCodeName: String, cause: Throwable? = null) :
    Exception(errorCodeName, cause)
