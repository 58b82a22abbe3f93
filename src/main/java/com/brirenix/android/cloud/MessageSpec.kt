/*
 * Turns raw request fields into a MessageSpec, returning either the spec paired with null or null
 * paired with a readable reason. Text is required and is trimmed, duration falls back to a default
 * or is range-checked, and both colors are parsed before any error is reported.
 */
package com.brirenix.android.cloud

import java.util.ArrayList

/**
 * Параметры показа текстового сообщения с проверкой «сырых» полей запроса.
 */
data class MessageSpec(
    val text: String,
    val durationSec: Int,
    val color: Int,
    val bg: Int,
) {
    companion object {
        /** Длительность показа по умолчанию, в секундах. */
        const val DEFAULT_DURATION_SEC = 10
        /** Верхний предел длительности — сутки. */
        const val MAX_DURATION_SEC = 86400

        /**
         * Собирает спецификацию из «сырых» полей запроса. При ошибке возвращает
         * человекочитаемую причину.
         */
        fun fromArgs(args: Map<String, Any?>): Pair<MessageSpec?, String?> {
            val text = args["text"]?.toString()?.trim().orEmpty()
            // Missing, null or whitespace-only text all fail here, because trimming happens before
            // the emptiness check.
            if (text.isEmpty()) return null to "args.text обязателен"

            val rawDuration = args["duration_sec"]
            // If the key is absent, the default of 10 seconds is used; a present value that isn't
            // numeric, or is outside 0..86400 (for example 90000), returns the same error.
            val duration = if (rawDuration != null) {
                val d = rawDuration.asIntOrNull()
                    ?: return null to "args.duration_sec должно быть числом 0..$MAX_DURATION_SEC"
                if (d !in 0..MAX_DURATION_SEC)
                    return null to "args.duration_sec должно быть числом 0..$MAX_DURATION_SEC"
                d
            } else DEFAULT_DURATION_SEC

            // Both colors are parsed before this list is checked, so errors collected for color
            // and bg come back together in one string joined with "; ".
            val errors = ArrayList<String>()
            val color = Colors.parseOr(args["color"], Colors.WHITE, "color", errors)
            val bg = Colors.parseOr(args["bg"], Colors.BLACK, "bg", errors)
            if (errors.isNotEmpty()) return null to errors.joinToString("; ")

            // The text is cut to 2000 characters only after it has passed validation.
            return MessageSpec(
                text = text.take(2000),
                durationSec = duration,
                color = color,
                bg = bg,
            ) to null
        }
    }
}
