package com.brirenix.android.cloud

/**
 * «Компактный» статус-экран для маленького окна вывода: [compactText] тесно
 * укладывает адреса, порт, состояние облака, PIN и ошибку в несколько коротких строк.
 */
object StatusLayout {
    /** Порог «мало места»: любая из сторон меньше — включаем компактный вид. */
    const val COMPACT_W = 480
    const val COMPACT_H = 320

    /**
     * Either side below its threshold is enough: 800x300 is compact.
     */
    fun isCompact(viewportW: Int, viewportH: Int): Boolean =
        viewportW < COMPACT_W || viewportH < COMPACT_H

    /**
     * Размер шрифта «бегущей строки» («авто»): шестая часть высоты окна вывода,
     * но не меньше 6.
     */
    fun autoTickerFont(viewportH: Int): Int =
        (viewportH / 6).coerceAtLeast(6)

    /** До 2 IP (порядок [ips]) — основной LAN-адрес и (если есть) второй */ 
    fun compactText(
        ips: List<String>,
        port: Int,
        cloudShort: String,
        pin: String,
        error: String? = null,
    ): String = buildString {
        // At most two addresses are shown, and the placeholder appears only when the list is
        // empty.
        val lines = ips.ifEmpty { listOf("нет сети") }.take(2)
        lines.forEach { appendLine(it) }
        appendLine(":$port")
        appendLine(cloudShort)
        // There is no trailing newline after the PIN, so the error line is only added when
        // present.
        append("PIN $pin")
        // A blank error is ignored, and a long one is cut to 40 characters to fit the small
        // window.
        error?.takeIf { it.isNotBlank() }?.let {
            appendLine()
            append(it.take(40))
        }
    }
}
