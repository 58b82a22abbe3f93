package com.brirenix.android.cloud

/**
 * The news ticker – a scrolling caption strip.
 *
 * `fontPx == null` means no explicit font size is set.
 */
data class TickerConfig(
    val enabled: Boolean,
    val text: String,
    val speedPxS: Int,
    val color: Int,
    val bg: Int,
    val fontPx: Int?,
    val position: TickerPosition,
) {
    /** True when the ticker is enabled and has non-blank text. */
    val isVisible: Boolean get() = enabled && text.isNotBlank()

    companion object {
        const val DEFAULT_SPEED = 80

        /** White on opaque black at the bottom, disabled. */
        val DEFAULT = TickerConfig(
            enabled = false,
            text = "",
            speedPxS = DEFAULT_SPEED,
            color = Colors.WHITE,
            bg = Colors.BLACK,
            fontPx = null,
            position = TickerPosition.BOTTOM,
        )

        /**
         * Parse or patch the ticker config.
         *
         * Every key present merges over [base]; absent keys keep the value
         * from [base]. In [patch] mode, a map WITHOUT `enabled` but WITH
         * `text` turns the ticker on exactly when the text is non-blank.
         * An explicit `enabled` always wins.
         *
         * Text newlines are flattened to spaces: a ticker is one strip.
         * Values that are present but unparseable append to [errors].
         */
        fun fromMap(
            o: Map<String, Any?>,
            base: TickerConfig = DEFAULT,
            errors: MutableList<String>? = null,
            patch: Boolean = false,
        ): TickerConfig {
            val text = if (o.containsKey("text")) o["text"]?.toString().orEmpty()
            else base.text
            val enabled = when {
                // A present but unparseable `enabled` keeps the base value; an explicit null keeps
                // it silently, without an error.
                o.containsKey("enabled") -> o["enabled"].asBoolOrNull()
                    ?: base.enabled.also {
                        if (o["enabled"] != null) errors?.add("ticker.enabled: bad value '${o["enabled"]}'")
                    }
                // Only in patch mode does sending text alone toggle visibility; a full parse
                // without `enabled` keeps the base value.
                patch && o.containsKey("text") -> text.isNotBlank()
                else -> base.enabled
            }
            // Missing or null speed keeps the base speed; values outside 1..2000 px/s are rejected
            // and logged.
            val speed = if (!o.containsKey("speed_px_s") || o["speed_px_s"] == null) base.speedPxS
            else o["speed_px_s"].asIntOrNull().takeIf { it in 1..2000 }
                ?: base.speedPxS.also { errors?.add("ticker.speed_px_s: bad value '${o["speed_px_s"]}'") }
            val fontPx = when {
                // Absent keeps the base size, but an explicit null clears it back to no explicit
                // font size, unlike speed.
                !o.containsKey("font_px") -> base.fontPx
                o["font_px"] == null -> null
                else -> o["font_px"].asIntOrNull().takeIf { it in 4..2000 }
                    ?: base.fontPx.also { errors?.add("ticker.font_px: bad value '${o["font_px"]}'") }
            }
            // Matching is trimmed and case-insensitive, so " TOP " selects TOP; a null value keeps
            // the base position.
            val position = when (val v = o["position"]?.toString()?.trim()?.lowercase()) {
                null -> base.position
                "top" -> TickerPosition.TOP
                "bottom" -> TickerPosition.BOTTOM
                else -> base.position.also { errors?.add("ticker.position: bad value '${o["position"]}'") }
            }
            return TickerConfig(
                enabled = enabled,
                text = text.replace('\n', ' ').replace('\r', ' '),
                speedPxS = speed,
                color = Colors.parseOr(o["color"], base.color, "ticker.color", errors),
                bg = Colors.parseOr(o["bg"], base.bg, "ticker.bg", errors),
                fontPx = fontPx,
                position = position,
            )
        }
    }
}
