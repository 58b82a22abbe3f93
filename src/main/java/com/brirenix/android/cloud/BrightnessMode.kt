package com.brirenix.android.cloud

/**
 * How the screen brightness is controlled. [WINDOW] changes the brightness of the player
 * window only. [SYSTEM] changes the system brightness (global).
 */
enum class BrightnessMode(val wire: String, val ru: String) {
    /** Brightness of the player window. */
    WINDOW("window", "окно плеера"),

    /** System brightness — global for the entire system. */
    SYSTEM("system", "системная"),

    /** Screen brightness via the controller. */
    CONTROLLER("controller", "экран (контроллер)"),

    /** [CONTROLLER] when the controller works, otherwise [WINDOW]. Default with controller
     *  features. */
    AUTO("auto", "авто: контроллер, иначе окно плеера"),
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /** Parses [BrightnessMode] from a string; unknown value - null. */
        fun parse(v: Any?): BrightnessMode? =
            v?.toString()?.trim()?.lowercase()?.let { s -> values().find { it.wire == s } }

        /**
         * Resolves the mode actually applied: SYSTEM falls back to WINDOW when the system
         * brightness cannot be written; AUTO becomes CONTROLLER when the controller works,
         * otherwise WINDOW. CONTROLLER and WINDOW are passed as they are.
         */
        fun effective(requested: BrightnessMode, canWriteSystem: Boolean, controllerOk: Boolean = false): BrightnessMode =
            when (requested) {
                // A SYSTEM request without write permission degrades to WINDOW instead of failing.
                SYSTEM -> if (canWriteSystem) SYSTEM else WINDOW
                // CONTROLLER is kept even when the controller is not working; only AUTO consults
                // controllerOk.
                CONTROLLER -> CONTROLLER
                AUTO -> if (controllerOk) CONTROLLER else WINDOW
                WINDOW -> WINDOW
            }

        /**
         * Default mode for the edition: AUTO with controller features, otherwise [WINDOW].
         */
        fun default(controllerFeatures: Boolean): BrightnessMode =
            if (controllerFeatures) AUTO else WINDOW
    }
}
