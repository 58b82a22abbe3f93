/*
 * Tags where a resolved viewport came from, each with a wire code and a Russian label.
 */
package com.brirenix.android.cloud

/** Откуда взялся итоговый viewport. */
enum class ViewportSource(val wire: String, val ru: String) {
    LOCAL("local", "локальная настройка"),
    MANIFEST("manifest", "манифест облака"),
    CONTROLLER("controller", "размер экрана из контроллера"),
    /**
     * Used when no candidate overlaps the window, so the viewport is the whole window.
     */
    WINDOW("window", "всё окно"),
}
