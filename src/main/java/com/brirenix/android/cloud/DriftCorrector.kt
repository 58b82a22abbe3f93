package com.brirenix.android.cloud

import kotlin.math.abs

/**
 * Keeps the player's position on the expected timeline while content plays: drift within the
 * tolerance is steered with playback speed, and only drift beyond the tolerance re-seeks.
 *
 * The stateless [decide] is the core; [update] adds the anti-storm state: a cooldown after each
 * seek, and a self-calibrated seek lead — the first drift measured after a seek is folded into
 * the learned lead instead of being "corrected".
 */
class DriftCorrector(
    val toleranceMs: Long,
    private val seekCooldownMs: Long = 2_000L,
) {
    sealed class Action {
        object None : Action()

        data class Seek(
            val toMs: Long,
        ) : Action()

        data class Speed(
            val speed: Float,
        ) : Action()
    }

    companion object {
        /** Upper bound of the learned seek lead; also the drift scale used by [speedFor]. */
        const val MAX_LEAD_MS = 2_000L

        /** Drift this small is left alone — jitter around zero is noise, not error. */
        const val MIN_ADJUST_MS = 20L

        const val MIN_SPEED = 0.97f
        const val MAX_SPEED = 1.03f

        /** Stateless decision for one tick (tolerance externalized). */
        fun decide(
            driftMs: Long,
            toleranceMs: Long,
            speedSupported: Boolean,
        ): Action {
            // Drift is signed: positive means the player is ahead of the expected position,
            // negative means it is behind.
            val magnitude = abs(driftMs)
            return when {
                // A seek is decided on magnitude alone; update replaces the zero target with
                // expectedMs plus the learned lead.
                magnitude > toleranceMs -> Action.Seek(0L) // base; caller adds the measured seek lead
                magnitude >= MIN_ADJUST_MS && speedSupported -> Action.Speed(speedFor(driftMs))
                else -> Action.None
            }
        }

        /**
         * Playback speed for a drift: `1 − driftMs / MAX_LEAD_MS`, rounded to 0.005 steps and
         * clamped to [MIN_SPEED]..[MAX_SPEED].
         */
        fun speedFor(driftMs: Long): Float {
            // Ahead slows down and behind speeds up; e.g. 40 ms ahead gives 0.98, and 100 ms
            // already exceeds the clamp, giving 0.97.
            val raw = 1.0 - driftMs.toDouble() / MAX_LEAD_MS
            // Rounding to 0.005 steps keeps small drift changes from producing a new speed every
            // tick, so repeated equal speeds can be suppressed.
            val rounded = Math.round(raw * 200.0) / 200.0 // 0.005 steps
            return rounded.coerceIn(MIN_SPEED.toDouble(), MAX_SPEED.toDouble()).toFloat()
        }
    }

    /** The seek target is `expectedMs + seekLeadMs`. */
    var seekLeadMs: Long = 0
        private set
    private var lastSeekAt = Long.MIN_VALUE / 2 // first tick may act immediately; halved so the subtraction cannot overflow
    private var measureAfterSeek = false

    /**
     * One tick: returns what to do now. A seek arms the cooldown, resets the speed to unity and
     * makes the next tick's drift the measurement for the seek lead.
     */
    fun update(
        nowMs: Long,
        driftMs: Long,
        expectedMs: Long,
        speedSupported: Boolean,
    ): Action {
        // During the cooldown nothing is done, not even measuring, so the seek has time to settle
        // before its residual drift is sampled.
        if (nowMs - lastSeekAt < seekCooldownMs) return Action.None
        if (measureAfterSeek) {
            measureAfterSeek = false
            // Residual drift after a seek shows how far the seek landed short or past; e.g. a lead
            // of 300 with 120 ms behind (-120) becomes 420, clamped to 0..2000.
            seekLeadMs = (seekLeadMs - driftMs).coerceIn(0L, MAX_LEAD_MS)
        }
        val decided = decide(driftMs, toleranceMs, speedSupported)
        return when (decided) {
            is Action.Seek -> {
                lastSeekAt = nowMs
                measureAfterSeek = true
                currentSpeed = 1f
                Action.Seek(expectedMs + seekLeadMs)
            }
            // Idempotent while converging; ONE reset to unity once back on the grid (no re-asserted
            // no-op thereafter, no resets during the convergence tail).
            is Action.Speed -> {
                // An unchanged speed is not re-sent, so a steady correction does not flood the
                // player with identical commands.
                if (decided.speed == currentSpeed) {
                    Action.None
                } else {
                    currentSpeed = decided.speed
                    decided
                }
            }
            Action.None -> {
                // Leaving the adjust band restores unity exactly once; later quiet ticks stay
                // None.
                if (currentSpeed != 1f) {
                    currentSpeed = 1f
                    Action.Speed(1f)
                } else {
                    Action.None
                }
            }
        }
    }

    /** The speed the player is currently steered to (1.0 = no correction). */
    var currentSpeed: Float = 1f
        private set

    /**
     * The learned seek lead is deliberately kept; only the cooldown, pending measurement and speed
     * are cleared.
     */
    fun reset() {
        lastSeekAt = Long.MIN_VALUE / 2
        measureAfterSeek = false
        currentSpeed = 1f
    }
}
