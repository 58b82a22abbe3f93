package com.brirenix.android.tv

/** Пункты оверлей-меню настроек. Подписи — в TvMenu.label. */
enum class TvMenuItem {
    /**
     * Reordering these entries changes the menu order and the index each position selects.
     */
    ROTATION, INFO, OVERLAY_PERMISSION, HOME, HOME_CHOOSER, BRIGHTNESS, POWER_OFF, KIOSK, OWNER, RESTART, CLOSE
}
