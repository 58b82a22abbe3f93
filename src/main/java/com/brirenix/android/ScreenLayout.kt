package com.brirenix.android

import com.brirenix.android.cloud.PitchMapResolver
import com.brirenix.android.cloud.PlayerConfig
import com.brirenix.android.cloud.ResolvedPitchMap
import com.brirenix.android.cloud.ResolvedRotation
import com.brirenix.android.cloud.ResolvedUiRotation
import com.brirenix.android.cloud.ResolvedViewport
import com.brirenix.android.cloud.RotationResolver
import com.brirenix.android.cloud.UiRotationResolver
import com.brirenix.android.cloud.ViewportResolver

/**
 * Итог локальных настроек и манифеста для окна: поворот контента, viewport, поворот UI и
 * pitch map. Один расчёт и для раскладки экрана, и для локального API.
 */
internal data class ScreenLayout(
    val rotation: ResolvedRotation,
    val viewport: ResolvedViewport,
    val ui: ResolvedUiRotation,
    val pitchMap: ResolvedPitchMap?,
) {
    companion object {
        fun resolve(app: BrireNixApp, windowW: Int, windowH: Int): ScreenLayout {
            val config = app.sync.applied?.config ?: PlayerConfig.DEFAULT
            val local = app.rotation.getOverride()
            return ScreenLayout(
                RotationResolver.resolve(local, config.rotation),
                ViewportResolver.resolve(windowW, windowH, app.viewport.getOverride(), config.viewport, app.controllerRect()),
                UiRotationResolver.resolve(local, config.rotation, config.uiRotation, app.uiRotation.getLast()),
                PitchMapResolver.resolve(app.pitchMap.getOverride(), config.pitchMap),
            )
        }

        /** Раскладка для окна во весь экран устройства. */
        fun resolve(app: BrireNixApp): ScreenLayout =
            app.resources.displayMetrics.let { resolve(app, it.widthPixels, it.heightPixels) }
    }
}
