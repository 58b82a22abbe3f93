package com.brirenix.android.cloud

import com.brirenix.android.core.KeyValueStore

/**
 * Последний сохранённый поворот готового UI; хранится в [KeyValueStore] под ключом [KEY].
 */
class UiRotationStore(private val store: KeyValueStore) {
    /**
     * Последний сохранённый поворот; невалидное значение трактуется как «ничего не сохранено»
     * (возвращает `null`). Легитимный 0 ВОЗВРАЩАЕТСЯ (осознанное «без поворота»).
     */
    fun getLast(): Int? = store.getString(KEY)?.trim()?.toIntOrNull()
        ?.takeIf { RotationResolver.isValid(it) }

    /**
     * Пишет [deg] только если значение реально изменилось (повторы одного поворота не пишут).
     * Невалидный ввод → 0. Возвращает результат фактической записи (true, если писать не нужно).
     */
    fun save(deg: Int): Boolean {
        // Invalid input is stored as 0, so getLast then returns 0 rather than null.
        val v = if (RotationResolver.isValid(deg)) deg else 0
        // Skipping the write when the stored value already equals v avoids redundant writes, and
        // the skip still reports success.
        return if (getLast() == v) true else store.putString(KEY, v.toString())
    }

    companion object {
        const val KEY = "ui_rotation_last"
    }
}
