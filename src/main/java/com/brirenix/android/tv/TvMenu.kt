/*
 * Builds the Russian text for each menu row from a TvMenuState snapshot and decides what OK on the
 * brightness row should do. Both label and brightnessToggle depend only on their arguments. A
 * row's text therefore changes only when the caller passes a new state.
 */
package com.brirenix.android.tv

import com.brirenix.android.cloud.BrightnessMode

object TvMenu {

    /** Порядок пунктов оверлей-меню (стрелками ▲▼ листаем, OK меняет состояние). */
    val ITEMS: List<TvMenuItem> = TvMenuItem.values().toList()

    const val HINT = "▲▼ — выбор, OK — изменить, «Назад» — закрыть"

    fun label(item: TvMenuItem, s: TvMenuState): String = when (item) {
        // A null localRotation means no local override, so the row falls back to
        // effectiveRotation. For example, 90 is shown as "(90°)".
        TvMenuItem.ROTATION -> "Поворот экрана: " + (
            s.localRotation?.let { "$it°" } ?: "как в облаке (${s.effectiveRotation}°)")
        TvMenuItem.INFO -> if (s.infoShown) "Скрыть IP и PIN" else "Показать IP и PIN"
        TvMenuItem.OVERLAY_PERMISSION -> {
            // A null value gets its own text, distinct from false.
            val status = when (s.overlayGranted) {
                null -> "не требуется"
                true -> "выдано"
                false -> "НЕ выдано, открыть настройки"
            }
            "Автозапуск: разрешение «Поверх других приложений» — $status"
        }
        TvMenuItem.HOME ->
            "Запускать как домашний экран: " + (if (s.homeEnabled) "ВКЛ" else "выкл")
        TvMenuItem.HOME_CHOOSER ->
            "Выбрать главный экран (плеер или системный лаунчер)"
        TvMenuItem.BRIGHTNESS -> "Яркость из облака: " + when {
            // WINDOW is tested first, so systemBrightnessAllowed matters only for other modes. The
            // last branch covers a non-window mode without the permission.
            s.brightnessMode == BrightnessMode.WINDOW ->
                "окно плеера (OK — системная яркость экрана)"
            s.systemBrightnessAllowed ->
                "системная яркость экрана (OK — только окно плеера)"
            else ->
                "системная — НЕТ разрешения «Изменение системных настроек» (OK — вернуть окно плеера)"
        }
        TvMenuItem.POWER_OFF -> "Экран выкл. (расписание/команда): ${s.powerOffMode.ru}"
        TvMenuItem.KIOSK -> "Режим киоска (только плеер на экране): " + when {
            // A missing device owner takes precedence, so the kiosk flag is not shown then.
            !s.deviceOwner -> "недоступен — приложение не владелец устройства"
            s.kiosk -> "ВКЛ (OK — выключить)"
            else -> "выкл (OK — включить)"
        }
        TvMenuItem.OWNER -> when {
            !s.deviceOwner -> "Владелец устройства: нет"
            // ownerConfirm only swaps in the confirmation prompt, and it is ignored when
            // deviceOwner is false.
            s.ownerConfirm -> "ПОДТВЕРДИТЕ: нажмите OK ещё раз — снять режим владельца устройства"
            else -> "Снять режим владельца устройства (после этого приложение можно удалить)"
        }
        TvMenuItem.RESTART -> "Перезапустить приложение"
        TvMenuItem.CLOSE -> "Закрыть"
    }

    /** Куда переключить яркость по OK в пункте «Яркость из облака». */
    fun brightnessToggle(s: TvMenuState): BrightnessToggle = when {
        // Unlike label, this tests SYSTEM first. SYSTEM gives TO_WINDOW whatever the permission.
        // Any other mode gives TO_SYSTEM with the permission and OPEN_PERMISSION without it.
        s.brightnessMode == BrightnessMode.SYSTEM -> BrightnessToggle.TO_WINDOW
        s.systemBrightnessAllowed -> BrightnessToggle.TO_SYSTEM
        else -> BrightnessToggle.OPEN_PERMISSION
    }
}
