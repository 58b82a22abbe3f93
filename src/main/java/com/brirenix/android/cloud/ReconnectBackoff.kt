package com.brirenix.android.cloud

import kotlin.random.Random

/**
 * Reconnect backoff with jitter. `nextDelayMs()` grows the BASE exponentially via a bit
 * shift (`initial << attempt`, clamped to `maxMs`), calls the random source exactly ONCE, and
 * multiplies by a `1 ± jitter` factor:
 *     multiplier = 1.0 + jitter * ((rng.nextDouble() * 2.0) - 1.0)
 *     delayMs    = (base * multiplier).toLong() → coerceAtLeast(1)
 * The growth state (`attempt`) advances exactly once per call. `jitter` defaults to **0.2**.
 * The random source is injected (`Random.Default` by default).
 */
class ReconnectBackoff(
    private val initialMs: Long = 2000,
    private val maxMs: Long = 60000,
    private val jitter: Double = 0.2,
    private val random: Random = Random.Default,
) {
    private var attempt = 0

    /** Plain exponential: min(initial << min(attempt, 20), max). No jitter. */
    fun peekBaseMs(): Long {
        // With the default 2000 ms initial, the shift reaches the 60000 ms cap at attempt 5 (2000
        // << 5 = 64000), well before the limit of 20.
        val shift = attempt.coerceAtMost(20)   // cap the shift to avoid overflow
        return (initialMs shl shift).coerceAtMost(maxMs)
    }

    fun nextDelayMs(): Long {
        val base = peekBaseMs()
        // The attempt advances before the random draw, so a reset() between calls restarts from
        // initialMs.
        attempt += 1
        // single random draw per delay.
        val r = random.nextDouble()
        // With jitter 0.2 the multiplier lies in [0.8, 1.2); a 2000 ms base gives a delay of 1600
        // to just under 2400 ms.
        val multiplier = 1.0 + jitter * ((r * 2.0) - 1.0)
        val withJitter = base * multiplier
        // Truncation toward zero can round a tiny delay down to 0; the floor of 1 ms keeps every
        // delay positive.
        return withJitter.toLong().coerceAtLeast(1)
    }

    fun reset() { attempt = 0 }
}
