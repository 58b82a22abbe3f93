/*
 * Receives events from the playback slot it holds; readiness is optional.
 */
package com.brirenix.android

/** 播放器的持有者：接收所绑定播放槽的结束、错误与就绪回调；一个播放槽同时只绑一个持有者。 */
interface VideoOwner {
    fun onVideoEnded()
    fun onVideoError(message: String)
    fun onVideoReady() {}
}
