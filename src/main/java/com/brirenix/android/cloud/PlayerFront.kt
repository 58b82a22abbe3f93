package com.brirenix.android.cloud

/**
 * Сведения о том, на переднем ли плане плеер, и если нет — почему.
 * Даёт причину, текстовую подсказку и поля для снимка статуса.
 */
object PlayerFront {
    /**
     * The wire value is what goes into the snapshot's front_blocked field.
     */
    enum class Blocked(val wire: String) {
        OVERLAY_PERMISSION("overlay_permission"),
        CRASH_LOOP("crash_loop"),
        KEEP_FRONT_OFF("keep_front_off"),
        COVERED("covered"),
    }

    data class Input(
        val front: Boolean,
        val sdk: Int,
        /** SYSTEM_ALERT_WINDOW: true/false, либо null, если неизвестно — тогда запуск с фона считаем возможным. */
        val overlayGranted: Boolean?,
        val defaultHome: Boolean,
        val homeEnabled: Boolean,
        val keepFront: Boolean,
        val crashLoop: Boolean,
        /** Сколько секунд плеер в фоне. */
        val backgroundSec: Long?,
        val appTitle: String,
        /** Есть меню плеера (долгое OK на пульте). */
        val tvMenu: Boolean,
        /** Приложение — device owner. */
        val deviceOwner: Boolean = false,
        val frontGuaranteed: Boolean = false,
    )

    /** С Android 10 запуск с фона требует оверлея, если плеер не домашний экран и не device owner. */
    fun canStartFromBackground(i: Input): Boolean =
        i.sdk < 29 || i.overlayGranted != false || i.defaultHome || i.deviceOwner

    /** Причина, почему плеер за кадром; null = на экране. Крэш-луп первее всего. */
    fun blocked(i: Input): Blocked? =
        when {
            // Being on screen overrides all flags, so crashLoop has no effect while the player is
            // in front.
            i.front -> null
            // Crash loop comes before every other cause, so a missing permission or keepFront
            // being off is not reported while restarts are paused.
            i.crashLoop -> Blocked.CRASH_LOOP
            // This must come before the keepFront check. A missing overlay permission stops the
            // player from reopening even when keepFront is on, so it is the more useful reason to
            // show.
            !canStartFromBackground(i) -> Blocked.OVERLAY_PERMISSION
            !i.keepFront -> Blocked.KEEP_FRONT_OFF
            else -> Blocked.COVERED
        }

    /** Готовая для показа строка; null = плеер на экране. */
    fun hint(i: Input): String? =
        when (blocked(i)) {
            null -> null
            Blocked.CRASH_LOOP ->
                "Плеер не на экране: несколько сбоев подряд — автоматический запуск приостановлен на 30 мин (подробности — в журнале устройства)"
            Blocked.KEEP_FRONT_OFF ->
                "Плеер не на экране: «держать плеер на экране» выключено"
            Blocked.OVERLAY_PERMISSION ->
                "Плеер не на экране: Android ${androidName(i.sdk)} не даёт ему открыться самому — разрешите «Поверх других приложений» для «${i.appTitle}» (Настройки → Приложения → Специальный доступ)" +
                    (if (i.tvMenu) " или включите в меню плеера (долгое OK на пульте) «Запускать как домашний экран»" else "")
            Blocked.COVERED ->
                "Плеер не на экране: открыто другое приложение — плеер вернётся сам в течение минуты"
        }

    /** Поля для снимка статуса — фактическое состояние и понятная причина. */
    fun field(i: Input): Map<String, Any?> {
        // hint(i) computes the same result again from the same input, so both fields always agree.
        val blocked = blocked(i)
        // A linked map keeps the fields in insertion order in the snapshot.
        return linkedMapOf(
            "front" to i.front,
            "front_blocked" to blocked?.wire,
            "front_hint" to hint(i),
            "background_sec" to if (i.front) null else i.backgroundSec,
            "overlay_permission" to i.overlayGranted,
            "home" to linkedMapOf("enabled" to i.homeEnabled, "default" to i.defaultHome),
            "front_guaranteed" to i.frontGuaranteed,
        )
    }

    private fun androidName(sdk: Int): String =
        when {
            // Checks run from highest to lowest, so each branch covers a range: 32 gives "12" and
            // 35 or above gives "15+". Only the overlay hint uses this, and it is reached only
            // when sdk is at least 29, so "10" means 29.
            sdk >= 35 -> "15+"
            sdk >= 34 -> "14"
            sdk >= 33 -> "13"
            sdk >= 31 -> "12"
            sdk >= 30 -> "11"
            else -> "10"
        }
}
