package com.brirenix.android.cloud

/** Контракт рендерера одной зоны. */
interface ZoneRenderer {

    /** Показать [item]; [token] позволяет отсеять устаревший шаг. */
    fun render(item: PlayItem, token: Int)

    /** Зона ушла в idle. */
    fun renderIdle()

    /** Снять контент и таймеры. */
    fun stopAll()

    /** Поставить активное медиа на паузу, не убирая его с экрана. По умолчанию no-op. */
    fun pauseMedia() {}

    /** Возобновить медиа, поставленное [pauseMedia]. По умолчанию no-op. */
    fun resumeMedia() {}
}
