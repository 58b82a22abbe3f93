package com.brirenix.android.core

/**
 * Build edition.
 *
 * - [LED]  → controller features enabled, no TV overlay.
 * - [TV]   → TV overlay enabled, no controller features.
 */
enum class Edition(
    /** Wire value identifying this edition. */
    val wire: String,
    /** Platform id for this edition. null for LED. */
    val platform: String?,
    /** Display title for this edition. */
    val title: String,
    /** Whether the controller features are active. */
    val controllerFeatures: Boolean,
    /** Whether the TV overlay is active. */
    val tvOverlay: Boolean,
) {
    LED(
        wire = "led",
        platform = null,
        title = "MakeLED Player LED",
        controllerFeatures = true,
        tvOverlay = false,
    ),
    TV(
        wire = "tv",
        platform = "android_tv",
        title = "MakeLED Player Display",
        controllerFeatures = false,
        tvOverlay = true,
    ),
    ;

    /**
     * Every edition-dependent getter below branches on this, so any third edition would get the
     * LED values.
     */
    val isTv: Boolean get() = this == TV

    /** Product id for this edition. */
    val product: String get() = if (isTv) "tvplayer-android" else "brirenix-novastar"

    /** Previous title of this edition. */
    val formerTitle: String get() =
        if (isTv) "LED Cloud Player Display" else "LED Cloud Player LED"

    companion object {
        /**
         * Any value other than "tv" after trimming and lowercasing, including null or blank, falls
         * back to LED. For example " TV " gives TV, while "android_tv" gives LED.
         */
        fun of(wire: String?): Edition = if (wire?.trim()?.lowercase() == "tv") TV else LED
    }
}
