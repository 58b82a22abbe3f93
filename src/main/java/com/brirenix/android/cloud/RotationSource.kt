package com.brirenix.android.cloud

/**
 * Источник итогового rotation: [wire] — значение для отчётов, [ru] — подпись для UI.
 */
enum class RotationSource(val wire: String, val ru: String) {
    /**
     * The wire strings are the report values, so renaming them changes what the reports contain.
     */
    LOCAL("local", "локальная настройка"),
    MANIFEST("manifest", "облако (layout.rotation)"),
}
