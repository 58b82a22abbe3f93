package com.brirenix.android.cloud

/**
 * Резолвер поворота готового UI по приоритетам. Результат: поворот UI, второе значение
 * (заполняется только для manifest/persisted, иначе 0) и источник.
 *
 * Приоритет: **local** (валиден) > **layout.rotation** (валиден и !=0) > **manifest ui_rotation**
 * (ключ присутствует) > **persisted** (валиден и !=0; только когда ключа НЕТ вовсе) >
 * 0/0/DEFAULT. Если ключ есть, но его значение невалидно, поворот явно сбрасывается в 0, а
 * persisted не используется.
 */
object UiRotationResolver {
    fun resolve(
        local: Int?,
        layoutRotation: Int,
        manifestUi: Int?,
        persisted: Int?,
    ): ResolvedUiRotation {
        // Presence is tested separately from validity, so an invalid key still blocks the
        // persisted fallback.
        val manifestPresent = manifestUi != null
        val manifestValid = manifestUi != null && RotationResolver.isValid(manifestUi)
        return when {
            // Local wins whenever it is valid, including 0, so a local 0 overrides the layout and
            // the manifest.
            RotationResolver.isValid(local) ->
                ResolvedUiRotation(local!!, 0, UiRotationSource.LOCAL)
            // layout.rotation учитывается, только если он валиден и не равен 0.
            layoutRotation != 0 &&
                RotationResolver.isValid(layoutRotation) ->
                ResolvedUiRotation(layoutRotation, 0, UiRotationSource.LAYOUT)
            // Ключ ui_rotation есть в manifest → значение и ЕСТЬ решение.
            // Невалидное явно падает в 0 — persisted НЕ используется как источник.
            manifestPresent -> {
                // A present but invalid manifest value becomes 0, and persisted is never
                // consulted.
                val v = if (manifestValid) manifestUi else 0
                // The second value mirrors the manifest decision; a resolved 0 reports DEFAULT
                // even though the key was present.
                ResolvedUiRotation(v, v, if (v == 0) UiRotationSource.DEFAULT else UiRotationSource.MANIFEST)
            }
            // Ключа нет вовсе — только тогда поднимаем последнее сохранённое.
            RotationResolver.isValid(persisted) && persisted != 0 ->
                ResolvedUiRotation(persisted!!, persisted, UiRotationSource.PERSISTED)
            else -> ResolvedUiRotation(0, 0, UiRotationSource.DEFAULT)
        }
    }

    /**
     * Размер слоя по повороту UI: 90|270 → стороны контента меняются местами,
     * иначе размер контента без изменений.
     */
    fun layerSize(contentW: Int, contentH: Int, uiOnlyDegrees: Int): Pair<Int, Int> =
        when (uiOnlyDegrees) {
            // A layer rotated by 90 or 270 swaps sides, for example 1920x1080 content gives a
            // 1080x1920 layer.
            90, 270 -> contentH to contentW
            else -> contentW to contentH             // без swap
        }
}
