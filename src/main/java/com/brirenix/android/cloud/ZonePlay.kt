package com.brirenix.android.cloud

/** Зона, готовая к проигрыванию: прямоугольник, z-порядок, зацикливание и элементы. */
data class ZonePlay(
    val id: String,
    val name: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val z: Int,
    val loop: Boolean,
    val items: List<PlayItem>,
)
