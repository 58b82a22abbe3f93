package com.brirenix.android.cloud

/**
 * Colour parsing (#rrggbb / #rgb / #aarrggbb / transparent).
 * [parseOr] never throws on bad input: it returns its fallback and records
 * the problem in the given errors list.
 */
object Colors {
    const val BLACK = 0xFF000000.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()
    const val TRANSPARENT = 0x00000000

    /**
     * Parse "#rrggbb", "#rgb", "#aarrggbb" or "transparent" to an ARGB int, or null for
     * anything unrecognised (including null input).
     */
    fun parse(text: String?): Int? {
        val s = text?.trim() ?: return null
        if (s.equals("transparent", ignoreCase = true)) return TRANSPARENT
        if (!s.startsWith("#")) return null
        val hex = s.substring(1)
        // Blank text after '#' or any non-hex character is rejected here, before the length check.
        if (hex.isEmpty() || !hex.matches(Regex("[0-9a-fA-F]+"))) return null
        return when (hex.length) {
            3 -> {  // #rgb -> short form, each nibble doubled
                // Multiplying a nibble by 17 repeats it: 0xA becomes 0xAA (10 * 17 = 170).
                val r = hex[0].digitToInt(16) * 17
                val g = hex[1].digitToInt(16) * 17
                val b = hex[2].digitToInt(16) * 17
                (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
            // Six digits get an opaque alpha; "#ff0000" becomes 0xFFFF0000.
            6 -> 0xFF000000.toInt() or hex.toLong(16).toInt()
            // Parsing through Long lets values above 0x7FFFFFFF wrap into a negative Int;
            // "#80000000" keeps alpha 0x80.
            8 -> hex.toLong(16).toInt()  // #aarrggbb
            else -> null
        }
    }

    /**
     * Parse [v] (by its string form) or return [fallback]; a present-but-bad
     * value records a message in [errors].
     */
    fun parseOr(v: Any?, fallback: Int, field: String, errors: MutableList<String>?): Int {
        if (v == null) return fallback
        // Only a present but unparsable value is recorded; a null value falls back without an
        // error.
        return parse(v.toString()) ?: fallback.also {
            errors?.add("$field: bad colour '$v'")
        }
    }
}
