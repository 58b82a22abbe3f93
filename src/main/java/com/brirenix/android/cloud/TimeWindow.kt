package com.brirenix.android.cloud

/**
 * Правило расписания как временное ОКНО.
 * `days` — ISO-дни 1..7 (Пн..Вс) из БД; пустой = все дни. `fromMin`/`toMin` — минуты от
 * полуночи в ТАЙМЗОНЕ УСТРОЙСТВА. `from == to` или `0..1440+` = без фильтра времени (персистентно/ручное).
 * `from < to` — окно внутри суток `[from, to)`. `from > to` — через полночь: действует
 * `[from, полночь)` в свои дни недели ∪ `[0, to)` после полуночи (день `to` не включается —
 * проверяется день начала «вчера»). «Ср–Чт 11:00–16:00» → `{3,4}, 660, 960`; «воскресенье
 * 23–02» → `{7}, 1380, 120`. Диапазон дат (`dateFrom`/`dateTo`) проверяет вызывающий через
 * `dateOk` (YYYYMMDD) — чистая функция без `LocalDate`.
 */
data class TimeWindow(val days: Set<Int>, val fromMin: Int, val toMin: Int) {
    /** @param dateOk проверка YYYYMMDD по диапазону дат правила (по умолчанию — без периода). */
    fun matches(m: LocalMoment, dateOk: (Int) -> Boolean = { true }): Boolean {
        // A day matches only if both the weekday filter and the caller's date range pass, so an
        // overnight tail is checked against the previous day's date.
        fun matchesDay(dow: Int, ymd: Int): Boolean =
            (days.isEmpty() || dow in days) && dateOk(ymd)
        // For an overnight window such as 1380..120, minute 30 matches only when yesterday's
        // weekday and date satisfy the rule.
        return when {
            // Без времени: фильтрует только день недели.
            fromMin == toMin || (fromMin == 0 && toMin >= 1440) -> matchesDay(m.dayOfWeek, m.date)
            // With fromMin 660 and toMin 960, minute 960 is excluded because the window is
            // half-open [from, to).
            fromMin < toMin ->
                matchesDay(m.dayOfWeek, m.date) &&
                    m.minuteOfDay >= fromMin && m.minuteOfDay < toMin
            else -> (
                (matchesDay(m.dayOfWeek, m.date) && m.minuteOfDay >= fromMin) ||
                    (matchesDay(m.prevDayOfWeek, m.prevDate) && m.minuteOfDay < toMin)
                )
        }
    }

    companion object {
        /** JSON days [3,4] или ['3','4'] → множество ISO-дней 1..7; иное/пусто → пусто. */
        fun parseDays(v: Any?): Set<Int> = (v as? List<*>)
            ?.mapNotNull { (it as? Number)?.toInt() ?: (it as? String)?.trim()?.toIntOrNull() }
            ?.filter { it in 1..7 }
            ?.toSet()
            ?: emptySet()
    }
}
