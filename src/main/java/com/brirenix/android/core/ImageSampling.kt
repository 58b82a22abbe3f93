package com.brirenix.android.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Арифметика сэмплинга для декода изображений без OOM: `inSampleSize` под цель
 * и pre-scale с потолком [MAX_SIDE] px / [MAX_BYTES] байт пикселей.
 * Модуль чистый, без Android-зависимостей.
 */
object ImageSampling {

    /** Потолок: ничего длиннее 4096 px и тяжелее 64 МБ пикселей. */
    const val MAX_SIDE = 4096
    /**
     * 64 shl 20 is 64 × 1,048,576 = 67,108,864 bytes; compared as Long so pixel products never
     * overflow Int.
     */
    const val MAX_BYTES = 64L shl 20

    /** Число повторов декода при OutOfMemory. */
    const val OOM_RETRIES = 3

    /** Степень 2 такая, что результат остаётся ≥ целевых размеров вью. */
    fun sampleSize(srcWidth: Int, srcHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        // Any non-positive size means no sampling rather than a division or an endless loop.
        if (srcWidth <= 0 || srcHeight <= 0 || reqWidth <= 0 || reqHeight <= 0) return 1
        var size = 1
        // Doubling stops before either side would drop below the request, e.g. 4000x3000 for
        // 1000x1000 gives 2 (2000x1500), not 4 (1000x750).
        while ((srcWidth / (size * 2)) >= reqWidth && (srcHeight / (size * 2)) >= reqHeight) {
            size *= 2
        }
        return size
    }

    /**
     * Сэмплинг с гарантией по бюджету: начиная от [sampleSize] наращиваем
     * степень 2, пока результат не уложится в [MAX_SIDE] и [MAX_BYTES].
     */
    fun safeSampleSize(
        srcWidth: Int,
        srcHeight: Int,
        reqWidth: Int,
        reqHeight: Int,
        bytesPerPixel: Int = 4,
    ): Int {
        var size = sampleSize(srcWidth, srcHeight, reqWidth, reqHeight)
        if (srcWidth <= 0 || srcHeight <= 0) return size
        // Bounded at 65536 so a pathological bytesPerPixel cannot loop forever; the returned size
        // may still exceed the budget then.
        while (size < 1 shl 16) {
            val (w, h) = sampled(srcWidth, srcHeight, size)
            val withinSide = w <= MAX_SIDE && h <= MAX_SIDE
            // The multiplication runs in Long: 4096 × 4096 × 4 already sits at the Int limit.
            val withinBytes = w.toLong() * h * bytesPerPixel <= MAX_BYTES
            if (withinSide && withinBytes) break
            size *= 2
        }
        return size
    }

    /**
     * Цель вписывания: запрошенные размеры, если они заданы, иначе размеры
     * экрана (не меньше 1).
     */
    fun target(reqWidth: Int, reqHeight: Int, displayWidth: Int, displayHeight: Int): Pair<Int, Int> =
        if (reqWidth > 0 && reqHeight > 0) {
            reqWidth to reqHeight
        } else {
            displayWidth.coerceAtLeast(1) to displayHeight.coerceAtLeast(1)
        }

    /**
     * Each side is at least 1 px even when sample exceeds it, so budgets never see a zero area.
     */
    fun sampled(srcWidth: Int, srcHeight: Int, sample: Int): Pair<Int, Int> {
        val s = sample.coerceAtLeast(1)
        return (srcWidth / s).coerceAtLeast(1) to (srcHeight / s).coerceAtLeast(1)
    }

    /**
     * Размеры для pre-scale: под цель уменьшаем, только если картинка больше
     * неё более чем вдвое; в любом случае остаётся не больше [MAX_SIDE] по
     * длинной стороне и [MAX_BYTES]. `null` — масштаб не нужен.
     */
    fun cap(w: Int, h: Int, reqWidth: Int, reqHeight: Int, bytesPerPixel: Int = 4): Pair<Int, Int>? {
        if (w <= 0 || h <= 0) return null
        val fit = if (reqWidth > 0 && reqHeight > 0) {
            val ratio = max(reqWidth.toDouble() / w, reqHeight.toDouble() / h)
            // Downscaling to the target happens only when the image is over twice as large; e.g.
            // 3000 px for 1000 gives ratio 0.33, while 1800 px (0.56) keeps fit at 1.0.
            if (ratio * 2 < 1.0) ratio else 1.0
        } else {
            1.0
        }
        var scale = min(fit, MAX_SIDE.toDouble() / max(w, h))
        val bytes = w.toDouble() * h * bytesPerPixel.coerceAtLeast(1)
        val scaledBytes = bytes * scale * scale
        if (scaledBytes > MAX_BYTES.toDouble()) {
            // Area grows with the square of the scale, so the byte limit is met by the square
            // root; e.g. 8192x8192x4 = 256 MB needs sqrt(64/256) = 0.5.
            scale = min(scale, kotlin.math.sqrt(MAX_BYTES.toDouble() / bytes))
        }
        if (scale >= 1.0) return null
        val outW = (w * scale).roundToInt().coerceIn(1, MAX_SIDE)
        val outH = (h * scale).roundToInt().coerceIn(1, MAX_SIDE)
        // Rounding can bring a tiny reduction back to the source size; then no rescale is
        // reported.
        if (outW >= w && outH >= h) return null
        return outW to outH
    }

    /**
     * Что за байты: для понятного сообщения пользователю вместо голого
     * «битая картинка». Возвращает название формата по сигнатуре
     * или null, если не распознали — значит, это скорее всего не медиа.
     */
    fun signature(head: ByteArray): String? {
        // Reading past the end yields -1, which matches no byte, so short headers simply fail to
        // match.
        fun b(i: Int) = if (i < head.size) (head[i].toInt() and 0xFF) else -1
        fun ascii(off: Int, s: String): Boolean =
            s.indices.all { b(off + it) == s[it].code }

        return when {
            b(0) == 0xFF && b(1) == 0xD8 && b(2) == 0xFF -> "JPEG"
            b(0) == 0x89 && ascii(1, "PNG") -> "PNG"
            ascii(0, "GIF8") -> "GIF"
            ascii(0, "RIFF") && ascii(8, "WEBP") -> "WEBP"
            ascii(0, "BM") -> "BMP"
            // ISO-BMFF brands are checked from most specific to generic; the plain "ftyp" case
            // must stay after AVIF and HEIF.
            ascii(4, "ftyp") && (ascii(8, "avif") || ascii(8, "avis")) -> "AVIF"
            ascii(4, "ftyp") && (ascii(8, "heic") || ascii(8, "heix") ||
                ascii(8, "mif1") || ascii(8, "msf1")) -> "HEIF"
            ascii(4, "ftyp") -> "MP4/ISO-BMFF (видео?)"
            b(0) == 0x1A && b(1) == 0x45 && b(2) == 0xDF && b(3) == 0xA3 ->
                "WebM/MKV (видео?)"
            else -> {
                // текстовые сигнатуры: html/svg/json (в т.ч. с BOM/пробелами)
                var off = 0
                // A UTF-8 byte order mark is skipped so text files with it are still recognised.
                if (b(0) == 0xEF && b(1) == 0xBB && b(2) == 0xBF) off = 3
                while (b(off) == ' '.code || b(off) == '\n'.code ||
                    b(off) == '\r'.code || b(off) == '\t'.code) off++
                when {
                    ascii(off, "<svg") || ascii(off, "<?xml") -> "SVG/XML"
                    // Must follow the SVG check, since any leading "<" also matches here.
                    ascii(off, "<") -> "HTML"
                    ascii(off, "{") || ascii(off, "[") -> "JSON/текст"
                    else -> null
                }
            }
        }
    }

    sealed class Failure {
        abstract val text: String

        data class NotImage(val sizeBytes: Long, val kind: String?) : Failure() {
            override val text: String
                get() {
                    val what = kind?.let { "формат по сигнатуре: $it" }
                        ?: "сигнатура не распознана"
                    return "не изображение или файл повреждён ($sizeBytes байт, $what)"
                }
        }

        object Missing : Failure() {
            override val text = "файл не найден в кэше (не загружен или удалён)"
        }

        object Empty : Failure() {
            override val text = "файл пустой (0 байт)"
        }

        data class Io(val message: String) : Failure() {
            override val text: String get() = "ошибка чтения: $message"
        }

        data class OutOfMemory(val width: Int, val height: Int) : Failure() {
            override val text: String get() = "не хватило памяти (${width}x$height)"
        }
    }
}
