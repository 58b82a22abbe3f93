/*
 * Converts a trim range between the PlayItem clip fields, a Media3 MediaItem's clipping
 * configuration, and a clipped MediaItem for playback. NONE (start 0, no end) means untrimmed, and
 * both readers map an untrimmed source to NONE, so comparing against NONE tells whether trimming
 * applies.
 */
package com.brirenix.android

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import com.brirenix.android.cloud.PlayItem

/**
 * 拖拽裁剪的区间，复用 PlayItem 既有的区间字段。
 * 只放元素层原子操作：PlayItem ↔ ExoPlayer 的区间与 MediaItem 互转。
 */
data class VideoClip(val startMs: Long, val endMs: Long?) {

    companion object {
        val NONE = VideoClip(0L, null)

        /** PlayItem 上的区间 → VideoClip（endMs=null 表示到片尾即未裁剪）。 */
        fun of(item: PlayItem): VideoClip =
            if (item.hasClip) VideoClip(item.clipStartMs, item.clipEndMs) else NONE

        /** ExoPlayer 的 MediaItem 上已生效的区间 → VideoClip。 */
        fun of(m: MediaItem): VideoClip {
            val c = m.clippingConfiguration
            // C.TIME_END_OF_SOURCE becomes null, so "play to the end" has a single representation.
            val end: Long? = if (c.endPositionMs == C.TIME_END_OF_SOURCE) null else c.endPositionMs
            // For example, start 0 with end-of-source gives NONE, while start 5000 with
            // end-of-source gives VideoClip(5000, null).
            return if (c.startPositionMs == 0L && end == null) NONE
            else VideoClip(c.startPositionMs, end)
        }

        /** 为 [uri] 构造带裁剪的 MediaItem；无裁剪时退化为整段。 */
        fun mediaItem(uri: Uri, clip: VideoClip): MediaItem {
            val b = MediaItem.Builder().setUri(uri)
            // Data class equality means any VideoClip(0, null), not only the NONE instance, gets
            // no clipping configuration.
            if (clip != NONE) {
                val cb = MediaItem.ClippingConfiguration.Builder().setStartPositionMs(clip.startMs)
                // A null end leaves the builder's default end, so playback runs to the end of the
                // source.
                clip.endMs?.let { cb.setEndPositionMs(it) }
                b.setClippingConfiguration(cb.build())
            }
            return b.build()
        }
    }
}
