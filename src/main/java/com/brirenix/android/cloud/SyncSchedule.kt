package com.brirenix.android.cloud

/**
 * Расписание синхронного воспроизведения (чистый код, без Android/IO).
 *
 * Модель: все включённые элементы идут по кругу от общего якоря [epochMs]. Текущий
 * элемент — тот, на который попадает "сейчас" общего времени: каждое устройство
 * вычисляет его само, без состояния.
 */
class SyncSchedule private constructor(
    val epochMs: Long,
    val slots: List<Slot>,
) {
    val totalMs: Long = slots.sumOf { it.durationMs }

    data class Slot(val itemIndex: Int, val durationMs: Long, val startInCycleMs: Long)

    /** Позиция в расписании: номер слота, индекс элемента плейлиста, смещение внутри показа и его границы. */
    data class Position(
        val slot: Int,
        val itemIndex: Int,
        val offsetMs: Long,
        val startMs: Long,
        val endMs: Long,
    ) {
        val remainingMs get() = endMs - (startMs + offsetMs)
    }

    sealed class Built {
        data class Ok(val schedule: SyncSchedule) : Built()
        data class Disabled(val reason: String) : Built()
    }

    /**
     * Позиция в расписании на момент [serverMs] (unix-ms общего времени); для serverMs < epochMs
     * фаза цикла всё равно неотрицательна.
     */
    fun at(serverMs: Long): Position {
        // totalMs is above zero because build rejects empty lists and non-positive durations. With
        // epoch 0, total 1000 and serverMs -250, the phase is 750.
        val cyclePos = floorMod(serverMs - epochMs, totalMs)
        // бинарный поиск последнего слота с startInCycleMs <= cyclePos
        var lo = 0
        var hi = slots.size - 1
        while (lo < hi) {
            // This rounds mid up. With lo = mid, a rounded-down mid would repeat forever once hi =
            // lo + 1.
            val mid = (lo + hi + 1) ushr 1
            if (slots[mid].startInCycleMs <= cyclePos) lo = mid else hi = mid - 1
        }
        val slot = slots[lo]
        val offset = cyclePos - slot.startInCycleMs
        // This gives the absolute start of the current showing. For example, serverMs 10300 at
        // offset 300 gives start 10000.
        val start = serverMs - offset
        return Position(lo, slot.itemIndex, offset, start, start + slot.durationMs)
    }

    /** Показ, следующий за [p]. */
    fun after(p: Position): Position = at(p.endMs)

    companion object {
        // floorMod — неотрицательный остаток при m > 0.
        fun floorMod(x: Long, m: Long) = ((x % m) + m) % m

        /**
         * Собирает расписание из элементов подряд; если список пуст или у какого-то элемента
         * нет положительной duration_ms, синхронизация выключается.
         */
        fun build(entries: List<SyncEntry>, epochMs: Long): Built {
            if (entries.isEmpty()) {
                return Built.Disabled("sync: нет элементов для синхронного воспроизведения — синхронизация выключена")
            }
            val missing = entries.filter { it.durationMs == null || it.durationMs <= 0L }
            if (missing.isNotEmpty()) {
                // Only the first five names are listed, which keeps the message short.
                val names = missing.take(5).joinToString(", ") { "'${it.name}'" }
                return Built.Disabled(
                    "sync: у элементов без duration_ms ($names) нельзя рассчитать общий цикл — " +
                        "синхронизация выключена, обычное воспроизведение"
                )
            }

            // Slots are contiguous: durations 3000, 5000 and 2000 start at 0, 3000 and 8000, for a
            // total of 10000.
            var cursor = 0L
            val slots = entries.map { e ->
                val s = Slot(e.itemIndex, e.durationMs!!, cursor)
                cursor += e.durationMs
                s
            }

            return Built.Ok(SyncSchedule(epochMs, slots))
        }

        /** Входы для [build] из элементов плейлиста; выключенные пропускаются. */
        fun entriesOf(items: List<PlayItem>, defaultDurationMs: Long): List<SyncEntry> =
            items.mapIndexedNotNull { index, item ->
                if (!item.enabled) return@mapIndexedNotNull null
                val d = when (item.kind) {
                    // Video and layout items get no default duration, so a missing duration
                    // disables sync.
                    ItemKind.VIDEO, ItemKind.LAYOUT -> item.durationMs // без длительности — build отклонит
                    else -> item.durationMs ?: defaultDurationMs
                }
                // This is the index in the full list, so disabled items still count toward later
                // indices.
                SyncEntry(index, item.name, d)
            }

        /** Входы для [build] из элементов манифеста; выключенные пропускаются. */
        fun entriesOfManifest(items: List<ManifestItem>): List<SyncEntry> =
            items.mapIndexedNotNull { index, item ->
                if (!item.enabled) return@mapIndexedNotNull null
                SyncEntry(index, item.name, item.durationMs)
            }
    }
}
