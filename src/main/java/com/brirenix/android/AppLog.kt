package com.brirenix.android

import android.util.Log
import com.brirenix.android.core.LogRing

/**
 * Лог приложения: каждая строка идёт и в logcat, и в [ring] — кольцо недавних строк,
 * хвост которого попадает в отчёт о сбое.
 */
object AppLog {
    val ring = LogRing()

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        ring.add('I', tag, msg)
    }

    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
        ring.add('W', tag, if (t == null) msg else "$msg: $t")
    }

    /** Приёмник журналов вида (уровень, текст) под [tag]: "info" — [i], остальное — [w]. */
    fun sink(tag: String): (String, String) -> Unit = { level, msg -> if (level == "info") i(tag, msg) else w(tag, msg) }
}
