/*
 * Blocks the current thread for the given milliseconds; interruption throws InterruptedException.
 */
package com.brirenix.android.controller

internal object SleepMillis : (Long) -> Unit {
    override fun invoke(millis: Long) = Thread.sleep(millis)
}
