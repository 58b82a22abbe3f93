package com.brirenix.android.cloud

/** Вход [SyncSchedule]: элемент плейлиста, уже сведённый к длительности показа. */
data class SyncEntry(
    val itemIndex: Int,
    val name: String,          // для сообщения об ошибке (сущности без duration_ms)
    val durationMs: Long?,
)
