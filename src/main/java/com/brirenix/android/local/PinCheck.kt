/*
 * Result of check(): Wrong carries the attempts left, Locked the seconds until retry.
 */
package com.brirenix.android.local

/**
 * Исход проверки предъявленного PIN-кода.
 */
sealed class PinCheck {
    object Ok : PinCheck()

    object Missing : PinCheck()

    data class Wrong(val attemptsLeft: Int) : PinCheck()

    data class Locked(val retryAfterSec: Long) : PinCheck()
}
