/*
 * Supplies the current wall-clock time in milliseconds as a function object.
 */
package com.brirenix.android.controller

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
