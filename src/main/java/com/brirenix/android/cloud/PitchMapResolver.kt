package com.brirenix.android.cloud

/**
 * Итоговая разметка вывода: локальная карта пользователя имеет приоритет над картой
 * из манифеста. `null`, если нет ни одной.
 */
object PitchMapResolver {
    /**
     * A local map wins even when the manifest also has one; no merging takes place.
     */
    fun resolve(local: PitchMap?, manifest: PitchMap?): ResolvedPitchMap? = when {
        local != null -> ResolvedPitchMap(local, PitchMapSource.LOCAL)
        manifest != null -> ResolvedPitchMap(manifest, PitchMapSource.MANIFEST)
        else -> null
    }
}
