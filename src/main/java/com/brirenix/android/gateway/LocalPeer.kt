package com.brirenix.android.gateway

/**
 * Партнёр на локальном шлюзе. Хранится НАШЕ имя для него (`caller`), не чужое.
 */
data class LocalPeer(
    val id: String,
    val caller: String,      // как МЫ его зовём
    val hash: String,
    val created: Long,
    var lastUsed: Long,      // время последнего обращения
    var ip: String,
)
