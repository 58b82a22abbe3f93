/*
 * Keeps a pool of ExoPlayer slots, each held by at most one VideoOwner and shown in at most one
 * PlayerView, and passes each player's ready, ended and error events to whoever holds that slot at
 * that moment. create must run first: it stores the context and builds the first slot, and attach
 * returns null until then. attach reuses or adds slots up to capacity and moves video output
 * between views, detach frees a slot for the next owner, and release tears every slot down.
 */
package com.brirenix.android

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import okhttp3.OkHttpClient

/**
 * 媒体模块（元素层）：管理若干播放槽，每槽一个 ExoPlayer，按持有者绑定到 PlayerView。
 * 只放原子操作：create/release/attach/detach/owner。
 */
class VideoHub(capacity: Int = 1, private val http: (() -> OkHttpClient)? = null) {

    /** 一个播放槽 = ExoPlayer + 已绑定的 PlayerView + 持有者。 */
    private class Slot(val player: ExoPlayer) {
        var view: PlayerView? = null
        var owner: VideoOwner? = null
    }

    /**
     * Slots are added on demand and are removed only by release; a detached slot stays in the list
     * for reuse.
     */
    private val slots = mutableListOf<Slot>()
    private var context: Context? = null
    /** 已创建的首个播放槽的播放器（尚无播放槽则 null）。 */
    val player: ExoPlayer? get() = slots.firstOrNull()?.player

    /** 设定同时可用的播放槽上限。 */
    var capacity: Int = capacity

    private fun newSlot(ctx: Context): Slot {
        // http 非空时换上 OkHttpDataSource 给 ExoPlayer；未注入则沿用默认数据源。
        val builder = ExoPlayer.Builder(ctx)
        http?.let {
            val dsf = DefaultDataSource.Factory(ctx, OkHttpDataSource.Factory(it()))
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(dsf))
        }
        val player = builder.build()
        val slot = Slot(player)
        player.repeatMode = Player.REPEAT_MODE_OFF
        // The owner is read when each event fires, so events follow the slot's current holder and
        // are dropped while the slot is free.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) slot.owner?.onVideoEnded()
                if (state == Player.STATE_READY) slot.owner?.onVideoReady()
            }

            override fun onPlayerError(error: PlaybackException) {
                slot.owner?.onVideoError(error.errorCodeName)
            }
        })
        return slot
    }

    fun create(context: Context) {
        this.context = context
        // A repeated create only replaces the stored context and keeps the existing slots.
        if (slots.isEmpty()) slots += newSlot(context)
    }

    fun release() {
        slots.forEach {
            // The view is unbound before the player is released so it does not keep a released
            // player.
            it.view?.player = null
            it.view = null
            it.owner = null
            it.player.release()
        }
        slots.clear()
        context = null
    }

    /**
     * 把 [newOwner] 绑定到 [target]。先找该持有者已有槽，否则找空闲槽，再不然在 capacity 内新建槽；
     * 槽既有的 PlayerView 不同则切视图（switchTargetView）。返回分配到的播放器；
     * 无可用槽时返回 null（超出 capacity）。
     */
    fun attach(target: PlayerView, newOwner: VideoOwner): ExoPlayer? {
        if (slots.isEmpty()) return null
        // The owner's own slot comes first, so attaching again keeps the same player. For example,
        // with capacity 2 and two owned slots, a third owner gets null.
        val slot = slots.firstOrNull { it.owner === newOwner }
            ?: slots.firstOrNull { it.owner === null }
            ?: run {
                val ctx = context
                // coerceAtLeast(1) means a capacity of 0 or less still counts as 1, so only the
                // slot made by create is used.
                if (ctx != null && slots.size < capacity.coerceAtLeast(1)) newSlot(ctx).also { slots += it } else null
            }
            ?: return null
        if (slot.view !== target) {
            // Moves video output from the view the slot used before to the new target view. Another
            // slot that still records the target forgets it, so its later switch leaves it bound.
            slots.forEach { if (it.view === target) it.view = null }
            PlayerView.switchTargetView(slot.player, slot.view, target)
            slot.view = target
        }
        slot.owner = newOwner
        return slot.player
    }

    /** 脱离持有者：停止播放并清空队列。 */
    fun detach(who: VideoOwner) {
        val slot = slots.firstOrNull { it.owner === who } ?: return
        slot.owner = null
        // Stopping and clearing the queue means the next owner of this slot starts with no media
        // items.
        slot.player.stop()
        slot.player.clearMediaItems()
    }

    fun isOwner(who: VideoOwner): Boolean = slots.any { it.owner === who }

    /** 该持有者绑定的播放器（未绑定则 null）。 */
    fun playerOf(who: VideoOwner): ExoPlayer? = slots.firstOrNull { it.owner === who }?.player
}
