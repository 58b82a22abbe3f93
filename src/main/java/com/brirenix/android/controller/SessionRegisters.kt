/*
 * Supplies the session's register reader, calling registers() again on every invocation.
 */
package com.brirenix.android.controller

internal class SessionRegisters(
    private val s: ControllerSession,
) : () -> RegisterReader? {
    override fun invoke(): RegisterReader? = s.registers()
}
