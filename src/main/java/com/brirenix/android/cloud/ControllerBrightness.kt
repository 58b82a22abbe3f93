package com.brirenix.android.cloud

/**
 * Управление настоящей яркостью экрана через контроллер.
 *
 * Ядро: решения «писать / пропустить / отложить» + обработка ошибок.
 */
class ControllerBrightness(
    private val port: ControllerBrightnessPort,
    /** Источник времени, мс: инъекция для воспроизводимых тестов. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Минимальный интервал между записями по расписанию. */
    private val scheduleMinIntervalMs: Long = SCHEDULE_MIN_INTERVAL_MS,
    /** Пауза после ошибки записи: не спамить контроллер. */
    private val failureHoldMs: Long = FAILURE_HOLD_MS,
) {
    sealed class Result {
        abstract val value: Int

        /** Контроллер недоступен или запись не удалась. */
        data class Failed(
            override val value: Int,
            val reason: String,
        ) : Result()

        /** Контроллер уже показывает это значение, запись не нужна. */
        data class Unchanged(
            override val value: Int,
        ) : Result()

        /** Отложено: с прошлой записи прошло меньше минимального интервала. */
        data class Deferred(
            override val value: Int,
            /** Момент, начиная с которого запись разрешена. */
            val atMs: Long,
        ) : Result()

        data class Written(
            override val value: Int,
            /** Фактическое значение контроллера после записи, %. */
            val actual: Double?,
        ) : Result()
    }

    @Volatile
    private var failedAtMs: Long = 0

    /** Причина последней ошибки записи. */
    @Volatile
    var lastError: String? = null
        private set

    @Volatile
    private var lastWriteMs: Long = 0

    /** Отложенное, но ещё не записанное значение. */
    @Volatile
    var pending: Int? = null
        private set

    @Volatile
    var target: Int? = null
        private set

    /** Счётчик записей в контроллер. */
    @Volatile
    var writes: Int = 0
        private set

    /** Почему запись недоступна, или null. */
    fun reason(): String? {
        port.unavailableReason()?.let { return it }
        // After a failure, writing stays blocked for failureHoldMs; with 300_000 ms, a failure at
        // t blocks until t + 300_000.
        if (failedAtMs != 0L &&
            clock() - failedAtMs < failureHoldMs
        ) {
            return lastError ?: "запись в контроллер не удалась"
        }
        return null
    }

    fun available(): Boolean = reason() == null

    /** Фактическое значение контроллера, % или null. */
    fun currentPercent(): Int? = port.current()?.let { Math.round(it).toInt().coerceIn(0, 100) }

    @Suppress("ReturnCount")
    fun set(
        percent: Int,
        scheduled: Boolean,
    ): Result {
        // Out-of-range input is clamped, so 150 is handled as 100 and -5 as 0; Failed and Deferred
        // carry the clamped value.
        val value = percent.coerceIn(0, 100)
        // An unavailable port fails before target is updated, and it also starts the failure hold,
        // so reason() keeps reporting it.
        port.unavailableReason()?.let { return fail(value, it) }
        // Target is recorded even when the write is later skipped, deferred or fails.
        target = value

        val current = currentPercent()
        // A matching reading counts as done: a scheduled call also drops any stale pending value
        // so duePending() stops offering it.
        if (current != null && current == value) {
            if (scheduled) pending = null
            return Result.Unchanged(value)
        }

        val now = clock()
        // Only scheduled writes are throttled; a manual call always writes. The first scheduled
        // write (lastWriteMs == 0) is never deferred.
        if (scheduled && lastWriteMs != 0L &&
            now - lastWriteMs < scheduleMinIntervalMs
        ) {
            // Отложенная запись — самый свежий процент за расписание.
            pending = value
            // Example: last write at 10_000 ms with a 60_000 ms interval gives atMs = 70_000.
            return Result.Deferred(value, lastWriteMs + scheduleMinIntervalMs)
        }

        if (scheduled) pending = null
        val res =
            try {
                port.write(value)
            } catch (e: Exception) {
                // A thrown write is turned into a failed result so it takes the same fail path and
                // still counts toward writes and lastWriteMs.
                ControlResult(
                    false,
                    e.message ?: e::class.java.simpleName,
                )
            }
        // The time is taken after the write, and failed attempts also reset the throttle window.
        lastWriteMs = clock()
        writes++
        if (!res.ok) {
            return fail(value, res.message.ifEmpty { "ошибка записи" })
        }

        // Only a successful write clears the failure hold and lastError.
        failedAtMs = 0
        lastError = null
        // Фактическое значение, если порт его вернул.
        val actual = (res.data?.get("brightness") as? Number)?.toDouble()
        return Result.Written(value, actual)
    }

    /** Отложенное значение к записи (или null). */
    fun duePending(): Int? {
        // Returns the pending value without clearing it; it is cleared only by a later scheduled
        // set().
        pending?.let { p ->
            if (lastWriteMs == 0L ||
                clock() - lastWriteMs >=
                scheduleMinIntervalMs
            ) {
                return p
            }
        }
        return null
    }

    private fun fail(
        value: Int,
        reason: String,
    ): Result.Failed {
        failedAtMs = clock()
        lastError = reason
        return Result.Failed(value, reason)
    }

    companion object {
        /** Минимальный интервал между записями по расписанию, мс. */
        const val SCHEDULE_MIN_INTERVAL_MS = 60_000L

        /** Как долго не повторять запись после ошибки, мс. */
        const val FAILURE_HOLD_MS = 300_000L

        /** Текст для статуса/лога. */
        fun controllerText(v: Int): String = "яркость экрана (контроллер) $v%"

        /** Текст при откате на яркость окна плеера. */
        fun fallbackText(
            v: Int,
            reason: String,
        ): String = "яркость окна плеера $v% — контроллер недоступен: $reason"

        /**
         * Builds the status text for each result kind; the Deferred wording assumes the default
         * one-minute interval.
         */
        fun message(r: Result): String =
            when (r) {
                is Result.Written -> controllerText(r.value)
                is Result.Unchanged -> controllerText(r.value) + " (уже установлена, запись не нужна)"
                is Result.Deferred -> controllerText(r.value) + " (по расписанию, будет записана " +
                    "через минуту после прошлой записи)"
                is Result.Failed ->
                    "яркость экрана (контроллер) не изменена: ${r.reason}"
            }
    }
}
