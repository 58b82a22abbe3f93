package com.brirenix.android.cloud

/**
 * Снимок состояния выходов: включён ли экран, яркость и громкость
 * (null — значение недоступно).
 */
data class OutputState(
    val screenOn: Boolean,
    val brightness: Int?,
    val volume: Int?,
)
