package com.brirenix.android.cloud

/** Источник разметки модулей: [wire] — значение для передачи, [ru] — подпись для показа. */
enum class PitchMapSource(val wire: String, val ru: String) {
    /**
     * wire values are the strings passed on; renaming them changes what is transmitted.
     */
    LOCAL("local", "локальная настройка"),
    MANIFEST("manifest", "манифест облака"),
}
