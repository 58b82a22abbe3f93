package com.brirenix.android.cloud

/** Одна зона плана: прямоугольник + z-order + loop + элементы манифеста. */
data class ZoneSpec(
    val id: String,
    val name: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val z: Int,
    val loop: Boolean,
    val items: List<ManifestItem>,
)
