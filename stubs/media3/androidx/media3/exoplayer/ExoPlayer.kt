// Stand-in for androidx.media3.exoplayer.ExoPlayer (media3 is not on Maven Central). It decodes
// nothing: a prepared item that can be read reports READY, plays for its clip, its duration as the
// platform reads it, or FALLBACK_PLAY_MS, then reports ENDED; an unreadable file reports an error.
// Its position advances with the clock at the playback speed and follows seeks.
package androidx.media3.exoplayer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.MediaSource
import java.io.File

interface ExoPlayer : Player {

    class Builder(private val context: Context) {
        fun setMediaSourceFactory(factory: MediaSource.Factory): Builder = this

        fun build(): ExoPlayer = StandInPlayer(Handler(Looper.myLooper() ?: Looper.getMainLooper()))
    }

    companion object {
        /** Play time of an item whose length can't be read. */
        const val FALLBACK_PLAY_MS = 10_000L
    }
}

private class StandInPlayer(private val handler: Handler) : ExoPlayer {
    override var repeatMode = Player.REPEAT_MODE_OFF
    override var volume = 1f

    private val listeners = mutableListOf<Player.Listener>()
    private var item: MediaItem? = null
    private var lengthMs = 0L
    private var prepared = false
    private var playing = false
    private var ended = false
    private var speed = 1f
    private var positionMs = 0L
    private var playingSince = 0L
    private val end = Runnable {
        positionMs = lengthMs
        ended = true
        notify { it.onPlaybackStateChanged(Player.STATE_ENDED) }
    }

    /** Position in the clip: it advances with the clock at the playback speed while playing. */
    override val currentPosition: Long
        get() = if (running()) (positionMs + ((SystemClock.elapsedRealtime() - playingSince) * speed).toLong()).coerceAtMost(lengthMs)
        else positionMs

    /** Length of the clip, [C.TIME_UNSET] until prepared. */
    override val duration: Long get() = if (prepared) lengthMs else C.TIME_UNSET

    override fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    override fun setMediaItem(item: MediaItem) {
        stop()
        this.item = item
    }

    override fun prepare() {
        val mediaItem = item ?: return
        val file = mediaItem.uri?.takeIf { it.scheme == "file" }?.path?.let(::File)
        if (file != null && !file.canRead()) {
            handler.post { notify { it.onPlayerError(PlaybackException("ERROR_CODE_IO_FILE_NOT_FOUND")) } }
            return
        }
        val clipping = mediaItem.clippingConfiguration
        val full = file?.let(::durationOf) ?: ExoPlayer.FALLBACK_PLAY_MS
        val endMs = if (clipping.endPositionMs == C.TIME_END_OF_SOURCE) full else clipping.endPositionMs
        lengthMs = (endMs - clipping.startPositionMs).coerceAtLeast(0L)
        prepared = true
        handler.post { notify { it.onPlaybackStateChanged(Player.STATE_READY) } }
        schedule()
    }

    override fun play() {
        if (playing) return
        playing = true
        schedule()
    }

    override fun pause() {
        if (!playing) return
        positionMs = currentPosition
        playing = false
        handler.removeCallbacks(end)
    }

    /** Moves within the clip; a seek out of ENDED reports READY and plays on if not paused. */
    override fun seekTo(positionMs: Long) {
        if (!prepared) return
        this.positionMs = positionMs.coerceIn(0L, lengthMs)
        if (ended) {
            ended = false
            handler.post { notify { it.onPlaybackStateChanged(Player.STATE_READY) } }
        }
        schedule()
    }

    override fun setPlaybackSpeed(speed: Float) {
        if (speed <= 0f) return
        positionMs = currentPosition
        this.speed = speed
        schedule()
    }

    override fun stop() {
        handler.removeCallbacksAndMessages(null)
        prepared = false
        playing = false
        ended = false
        positionMs = 0L
    }

    override fun clearMediaItems() {
        stop()
        item = null
    }

    override fun release() {
        clearMediaItems()
        listeners.clear()
    }

    private fun running() = playing && prepared && !ended

    /** Re-arms ENDED for the rest of the clip at the current speed, from now. */
    private fun schedule() {
        handler.removeCallbacks(end)
        playingSince = SystemClock.elapsedRealtime()
        if (running()) handler.postDelayed(end, ((lengthMs - positionMs) / speed).toLong().coerceAtLeast(0L))
    }

    private fun notify(event: (Player.Listener) -> Unit) = listeners.toList().forEach(event)

    private fun durationOf(file: File): Long? = runCatching {
        MediaMetadataRetriever().use {
            it.setDataSource(file.path)
            it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        }
    }.getOrNull()?.takeIf { it > 0 }
}
