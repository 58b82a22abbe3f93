package com.brirenix.android.cloud

/**
 * Russian text for the cloud connection state.
 *
 * Pure functions of (status, paired, name, now): the retry countdown is
 * computed against the passed [nowMs], never read from a clock.
 */
object CloudStateText {
    /** Full line: includes the device name when connected and the retry countdown when waiting. */
    fun describe(status: CloudStatus, paired: Boolean, deviceName: String?, nowMs: Long): String {
        // When not paired, an UNPAIRED status with a non-empty detail means the token was
        // rejected; every other unpaired case reads as plain "no pairing", whatever the state.
        if (!paired) return if (status.state == CloudState.UNPAIRED && status.detail.isNotEmpty())
            "требуется сопряжение (токен отклонён)"
        else "нет сопряжения"
        // A blank or null name adds nothing, so the CONNECTED text never ends in a dangling dash.
        val who = deviceName?.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()
        // Seconds until the next attempt, rounded up and never negative.
        val retrySec = ((status.retryAtMs - nowMs + 999L) / 1000L).coerceAtLeast(0L)
        return when (status.state) {
            CloudState.CONNECTED -> "подключено$who"
            CloudState.CONNECTING, CloudState.HANDSHAKE -> "подключение…"
            // The detail suffix is only shown while waiting, and is capped at 80 characters.
            CloudState.WAITING -> "нет связи, повтор через $retrySec с${detail(status)}"
            CloudState.CONFLICT -> "подключён другой экземпляр плеера (4409), " +
                "повтор через $retrySec с"
            CloudState.UNPAIRED -> "требуется сопряжение"
            CloudState.STOPPED -> "остановлено"
        }
    }

    /** Short label for every state (no countdowns). */
    fun short(status: CloudStatus, paired: Boolean): String {
        // Pairing is checked before the state, so an unpaired device never shows a connected
        // label.
        if (!paired) return "нет привязки"
        return when (status.state) {
            CloudState.CONNECTED -> "облако: OK"
            CloudState.CONNECTING, CloudState.HANDSHAKE -> "подключение…"
            CloudState.WAITING -> "нет связи"
            CloudState.CONFLICT -> "конфликт 4409"
            CloudState.UNPAIRED -> "нужна привязка"
            CloudState.STOPPED -> "остановлено"
        }
    }

    private fun detail(s: CloudStatus): String =
        if (s.detail.isBlank()) "" else " (${s.detail.take(80)})"
}
