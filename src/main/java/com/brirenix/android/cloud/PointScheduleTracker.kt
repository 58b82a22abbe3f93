package com.brirenix.android.cloud

/**
 * Point-расписание яркости: каждый активный слот применяется один раз.
 *
 * Ключ — минута+значение: новое значение в том же слоте применяется сразу.
 */
class PointScheduleTracker {
    private var lastKey: String? = null

    /** Забыть последний применённый слот. */
    fun reset() {
        lastKey = null
    }

    /** Значение активного слота для [m], если его надо применить сейчас, иначе null
     *  (слот тот же, что и в прошлый раз, или активного нет). */
    fun due(entries: List<BrightnessEntry>, m: LocalMoment): Int? {
        // Clearing the key here means the same slot is applied again once it becomes active after
        // a gap.
        val active = BrightnessSchedule.select(entries, m) ?: run {
            lastKey = null // активного слота нет — ключ сбрасывается
            return null
        }
        // Including the value means an edited value in an unchanged minute slot counts as a new
        // slot.
        val key = "${active.minute}:${active.value}"
        if (key == lastKey) return null
        lastKey = key
        return active.value
    }
}
