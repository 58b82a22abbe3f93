package com.brirenix.android.cloud

/**
 * Навигация по плейлисту. Строки выключенные или вне своего расписания
 * при переходе вперёд/назад пропускаются, при ручном переходе — отказ.
 */
class PlaylistNavigator(val items: List<PlayItem>, val loop: Boolean) {
    var index: Int = -1

    val current: PlayItem? get() = items.getOrNull(index)

    /** Строка воспроизводима прямо сейчас: включена и в своём расписании. */
    fun isPlayable(i: Int, now: LocalMoment): Boolean =
        items.getOrNull(i)?.isPlayableAt(now) == true

    fun hasPlayable(now: LocalMoment): Boolean = items.indices.any { isPlayable(it, now) }

    /**
     * Scans at most n candidates, so when nothing is playable now it returns null instead of
     * spinning.
     */
    fun next(now: LocalMoment): Int? {
        val n = items.size
        if (n == 0) return null
        for (i in 1..n) {
            val cand = index + i
            // Wrapping is allowed when looping or not yet started; otherwise passing the end stops
            // the search.
            if (cand < n || loop || index < 0) {
                // Example: n=3, index=2, loop on: candidates 3,4,5 become 0,1,2, ending back on
                // the current row.
                val c = cand % n
                if (isPlayable(c, now)) return c
            } else {
                return null // конец плейлиста вперёд
            }
        }
        return null
    }

    fun prev(now: LocalMoment): Int? {
        val n = items.size
        if (n == 0) return null
        // Before start, stepping back begins from the last row (base n gives n-1 first).
        val base = if (index < 0) n else index
        for (i in 1..n) {
            val cand = base - i
            if (cand >= 0 || loop) {
                // Double modulo keeps negative candidates in range: cand=-1, n=3 gives 2.
                val c = ((cand % n) + n) % n
                if (isPlayable(c, now)) return c
            } else {
                return null // начало плейлиста назад
            }
        }
        return null
    }

    /** Ручной переход на строку по id: отказ, если строки нет, она выключена
     *  или вне своего расписания. */
    fun find(itemId: String, now: LocalMoment): Jump {
        // Duplicate ids resolve to the first match.
        val i = items.indexOfFirst { it.id == itemId }
        if (i < 0) return Jump.NotFound
        val item = items[i]
        // Checks run in order, so a disabled row reports Disabled even if it is also off schedule.
        if (!item.enabled) return Jump.Disabled
        val schedule = item.schedule
        if (schedule != null && !schedule.matches(now)) {
            return Jump.NotScheduled
        }
        return Jump.Ok(i)
    }

    sealed class Jump {
        data class Ok(val index: Int) : Jump()
        object NotScheduled : Jump()
        object Disabled : Jump()
        object NotFound : Jump()
    }
}
