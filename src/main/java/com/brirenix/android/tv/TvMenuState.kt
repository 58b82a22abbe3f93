package com.brirenix.android.tv

import com.brirenix.android.cloud.BrightnessMode
import com.brirenix.android.cloud.PowerOffMode

/**
 * Что показывают пункты оверлей-меню ([TvMenu.label]).
 * localRotation == null — поворот как в облаке; overlayGranted == null — разрешение
 * «Поверх других приложений» на этом Android не требуется.
 */
data class TvMenuState(
    val localRotation: Int?,
    val effectiveRotation: Int,
    val infoShown: Boolean,
    val overlayGranted: Boolean?,
    val homeEnabled: Boolean,
    val brightnessMode: BrightnessMode,
    val systemBrightnessAllowed: Boolean,
    val powerOffMode: PowerOffMode,
    val deviceOwner: Boolean,
    val kiosk: Boolean,
    val ownerConfirm: Boolean,
)
