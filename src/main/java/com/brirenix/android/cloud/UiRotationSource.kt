package com.brirenix.android.cloud

/**
 * Происхождение итогового ui-поворота с `wire`-значением
 * (`manifest` | `local` | `saved` | `none`) и русской подписью для UI.
 */
enum class UiRotationSource(val wire: String, val ru: String) {
    /** Локальная настройка устройства. */
    LOCAL("local", "вместе с содержимым: локальная настройка"),

    /** layout.rotation из раскладки. */
    LAYOUT("manifest", "вместе с содержимым: layout.rotation"),

    /** Ключ ui_rotation из манифеста. */
    MANIFEST("manifest", "из облака"),

    /** Последнее сохранённое значение (ключа ui_rotation в манифесте нет). */
    PERSISTED("saved", "из облака, последнее сохранённое"),

    /** Поворота нет — 0/0. */
    DEFAULT("none", "без поворота");
}
