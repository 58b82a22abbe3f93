package com.brirenix.android.cloud

import com.brirenix.android.core.KeyValueStore

/**
 * Локальное переопределение viewport: строка `x,y,width,height` в KeyValueStore.
 * Пусто — переопределения нет.
 */
class LocalViewportSettings(private val store: KeyValueStore) {
    fun getOverride(): ViewRect? {
        // trim отбрасывает хвостовые пробелы и переводы строк вокруг чисел.
        val parts = store.getString(KEY)?.trim().orEmpty().split(',')
            .mapNotNull { it.trim().toIntOrNull() }
        // Any non-numeric part is dropped first, so "1,a,3,4,5" still gives four numbers and is
        // accepted, while "1,2,3" yields null.
        if (parts.size != 4) return null
        return ViewRect.fromMap(mapOf(
            "x" to parts[0], "y" to parts[1],
            "width" to parts[2], "height" to parts[3],
        ))
    }

    /** Сохранить override (r=null — сбросить). */
    fun set(r: ViewRect?) {
        // An empty string stands for no override and makes getOverride return null.
        store.putString(KEY, if (r == null) "" else "${r.x},${r.y},${r.width},${r.height}")
    }

    companion object {
        const val KEY = "viewport_local"
    }
}
