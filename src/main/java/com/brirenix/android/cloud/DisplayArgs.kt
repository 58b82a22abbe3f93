package com.brirenix.android.cloud

object DisplayArgs {

    data class Volume(val value: Int?, val muted: Boolean?)

    /** Парсинг bool: Boolean, число 1/0 или строка "true"/"1"/"yes"/"on"/"да" (и их отрицания). */
    fun bool(v: Any?): Boolean? = when (v) {
        is Boolean -> v
        is Number -> when (v.toDouble()) {
            // Only exact 1 and 0 map to a bool; 0.5 or 2 give null, which volume() turns into an
            // error.
            1.0 -> true
            0.0 -> false
            else -> null
        }
        is String -> when (v.trim().lowercase()) {
            "true", "1", "yes", "on", "да" -> true
            "false", "0", "no", "off", "нет" -> false
            else -> null
        }
        else -> null
    }

    /**
     * Параметры громкости в любом сочетании value (0..100) и/или muted (bool).
     * Возвращает ошибку (строка), если ни одного поля нет или value/muted невалиден.
     */
    fun volume(args: Map<String, Any?>): Pair<Volume?, String?> {
        // A value outside 0..100 becomes null here, so 150 is rejected by the check below rather
        // than clamped.
        val value: Int? = args["value"]?.let { it.asIntOrNull()?.takeIf { n -> n in 0..100 } }
        // если value передан, но не парсится/вне диапазона -> ошибка
        if (args["value"] != null && value == null) {
            return null to "args.value должно быть числом 0..100"
        }
        // "muted" wins over "mute" when both are present; an unparsable value returns the error at
        // once.
        val muted: Boolean? = (args["muted"] ?: args["mute"])?.let {
            bool(it) ?: return null to "args.muted: true или false"
        }
        // At least one field must be given; muted=false alone is valid and only unmutes.
        if (value == null && muted == null) {
            return null to "укажите args.value (0..100) и/или args.muted (true/false)"
        }
        return Volume(value, muted) to null
    }

    /** Поле mode режима яркости. null => поле не задано (оставить как есть). */
    fun brightnessMode(args: Map<String, Any?>): Pair<BrightnessMode?, String?> {
        // A missing mode is not an error: the pair (null, null) means leave the mode unchanged.
        val raw = args["mode"] ?: return null to null  // не задано — не меняем
        val mode = BrightnessMode.parse(raw)
            ?: return null to "args.mode: \"auto\", \"controller\", \"window\" или \"system\""
        return mode to null
    }
}
