// Stand-in for androidx.media3.common.Player (media3 is not on Maven Central): the members the app calls.
package androidx.media3.common

interface Player {
    var repeatMode: Int
    var volume: Float
    /** Position in the current item, ms. */
    val currentPosition: Long
    /** Length of the current item, ms, or [C.TIME_UNSET]. */
    val duration: Long

    fun addListener(listener: Listener)
    fun setMediaItem(item: MediaItem)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun setPlaybackSpeed(speed: Float)
    fun stop()
    fun clearMediaItems()
    fun release()

    /** Callbacks, delivered on the looper the player was built on. */
    interface Listener {
        fun onPlaybackStateChanged(state: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
    }
}
