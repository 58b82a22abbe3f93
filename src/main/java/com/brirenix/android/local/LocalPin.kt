/*
 * Stores a 4–6 digit PIN in the key-value store and checks presented PINs, locking after repeated
 * misses. check() calls pin(), so the first check may generate and save a PIN. The failure count
 * and lock deadline live only in memory.
 */
package com.brirenix.android.local

import com.brirenix.android.core.KeyValueStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

/**
 * Локальный PIN-код доступа с блокировкой после серии неудачных попыток.
 */
class LocalPin(
    private val store: KeyValueStore,
    /** Источник случайных чисел для генерации PIN. */
    private val random: () -> Int = { SecureRandom().nextInt(1_000_000) },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxFailures: Int = 5,
    private val lockMs: Long = 5 * 60_000L,
) {
    companion object {
        const val KEY = "local_pin"
        private val FORMAT = Regex("^[0-9]{4,6}$")
        fun isValidFormat(s: String): Boolean = FORMAT.matches(s)
    }

    private var failures = 0
    private var lockedUntil = 0L

    /** Текущий PIN; генерирует 6 цифр, если сохранённого нет или он неверного формата. */
    @Synchronized
    fun pin(): String {
        val saved = store.getString(KEY)?.trim()
        return if (saved != null && isValidFormat(saved)) {
            saved
        } else {
            // Maps any Int, including negatives, into 0..999999 (-5 becomes 999995) and zero-pads
            // it, so 42 becomes "000042".
            val code = String.format(Locale.US, "%06d", ((random() % 1_000_000) + 1_000_000) % 1_000_000)
            store.putString(KEY, code)
            code
        }
    }

    /** Проверить предъявленный PIN; обновляет счётчик неудач/лок. */
    @Synchronized
    fun check(candidate: String?): PinCheck {
        val t = clock()
        // Rounds the remaining time up to whole seconds: 1500 ms left gives 2.
        if (t < lockedUntil) return PinCheck.Locked(((lockedUntil - t) + 999) / 1000)
        val given = candidate?.trim().orEmpty()
        // A null or blank PIN is reported without counting as a failure.
        if (given.isEmpty()) return PinCheck.Missing
        val current = pin()
        // Compares without stopping at the first differing byte.
        return if (MessageDigest.isEqual(given.toByteArray(), current.toByteArray())) {
            failures = 0
            PinCheck.Ok
        } else {
            failures += 1
            // With the default of 5, the fifth consecutive miss clears the counter and locks for
            // lockMs, reported as 300 seconds.
            if (failures >= maxFailures) {
                failures = 0
                lockedUntil = t + lockMs
                PinCheck.Locked(lockMs / 1000)
            } else {
                PinCheck.Wrong(maxFailures - failures)
            }
        }
    }
}
