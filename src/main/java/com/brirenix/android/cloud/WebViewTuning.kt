package com.brirenix.android.cloud

/**
 * Авто-тюнинг WebView HTML-зоны по физическому устройству.
 * Чистая логика без android.*; платформенные значения передаёт вызывающий.
 */
object WebViewTuning {

    /** Минимальный размер пула предзагрузки. */
    const val MIN_POOL_SIZE: Int = 2

    /** Максимальная площадь зоны (включительно) для программного слоя: 400×400. */
    const val SOFTWARE_MAX_AREA: Int = 400 * 400

    /**
     * Размер пула прогрева по классу устройства:
     *  - API ≥ 24 и RAM ≥ 3 ГБ → 8;
     *  - API ≥ 24 и RAM ≥ 1.5 ГБ → 5;
     *  - RAM ≥ 900 МБ → 4;
     *  - иначе → 2.
     */
    fun poolSize(sdk: Int, totalRamBytes: Long): Int = when {
        sdk >= 24 && totalRamBytes >= 3L * 1024 * 1024 * 1024 -> 8
        // 3 × 512 MiB is 1.5 GiB, expressed this way to stay integral.
        sdk >= 24 && totalRamBytes >= 3L * 512 * 1024 * 1024 -> 5
        // This tier has no API check, so older devices with enough RAM still get 4.
        totalRamBytes >= 900L * 1024 * 1024 -> 4
        else -> MIN_POOL_SIZE
    }

    /** Нужен ли программный слой: только на API < 23 и на зоне не больше [SOFTWARE_MAX_AREA]. */
    fun useSoftwareLayer(sdk: Int, width: Int, height: Int): Boolean =
        sdk < 23 &&
            width.toLong() * height <= SOFTWARE_MAX_AREA
}
