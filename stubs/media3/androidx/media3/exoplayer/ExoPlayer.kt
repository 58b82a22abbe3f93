// Stand-in for androidx.media3.exoplayer.ExoPlayer (media3 is not on Maven Central). It decodes
// nothing: a prepared item that can be read reports READY, plays for its clip, its duration as the
// platform reads it, or FALLBACK_PLAY_MS, then reports ENDED; an unreadable file reports an error.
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
    private var positionMs = 0L
    private var playingSince = 0L
    private val ended = Runnable {
        positionMs = lengthMs
        playing = false
        notify { it.onPlaybackStateChanged(Player.STATE_ENDED) }
    }

    override fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    override fun setMediaItem(item: MediaItem) {
        stop()
        this.item = item
    }

    override fun prepare() {
        val m = item ?: return
        val file = m.uri?.takeIf { it.scheme == "file" }?.path?.let(::File)
        if (file != null && !file.canRead()) {
            handler.post { notify { it.onPlayerError(PlaybackException("ERROR_CODE_IO_FILE_NOT_FOUND")) } }
            return
        }
        val c = m.clippingConfiguration
        val full = file?.let(::durationOf) ?: ExoPlayer.FALLBACK_PLAY_MS
        val end = if (c.endPositionMs == C.TIME_END_OF_SOURCE) full else c.endPositionMs
        lengthMs = (end - c.startPositionMs).coerceAtLeast(0L)
        prepared = true
        handler.post { notify { it.onPlaybackStateChanged(Player.STATE_READY) } }
        if (playing) schedule()
    }

    override fun play() {
        if (playing) return
        playing = true
        if (prepared) schedule()
    }

    override fun pause() {
        if (!playing) return
        if (prepared) positionMs = currentPosition()
        playing = false
        handler.removeCallbacks(ended)
    }

    override fun stop() {
        handler.removeCallbacksAndMessages(null)
        prepared = false
        playing = false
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

    private fun currentPosition(): Long =
        if (playing && prepared) (positionMs + SystemClock.elapsedRealtime() - playingSince).coerceAtMost(lengthMs)
        else positionMs

    private fun schedule() {
        playingSince = SystemClock.elapsedRealtime()
        handler.removeCallbacks(ended)
        handler.postDelayed(ended, (lengthMs - positionMs).coerceAtLeast(0L))
    }

    private fun notify(event: (Player.Listener) -> Unit) = listeners.toList().forEach(event)

    private fun durationOf(file: File): Long? = runCatching {
        MediaMetadataRetriever().use {
            it.setDataSource(file.path)
            it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        }
    }.getOrNull()?.takeIf { it > 0 }
}
