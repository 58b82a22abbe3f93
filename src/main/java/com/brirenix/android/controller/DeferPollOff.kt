package com.brirenix.android.controller

/** Отсрочка поллинга выключена: всегда false. */
internal object DeferPollOff : () -> Boolean {
    /**
     * Never defers polling, so every poll runs on schedule.
     */
    override fun invoke(): Boolean = false
}
