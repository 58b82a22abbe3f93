package com.brirenix.android

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build
import com.brirenix.android.core.CrashFormat
import com.brirenix.android.core.CrashReport
import com.brirenix.android.core.CrashStore
import com.brirenix.android.core.LogRing

/**
 * Android 11+: причины прошлых завершений процесса (ANR, native-сбой, нехватка памяти, ресурсы,
 * ошибка запуска) — в отчёты [store], с хвостом журнала прошлого запуска [previousLog]. Уже
 * записанные и совпавшие по времени со сбоем Java пропускаются.
 */
@TargetApi(Build.VERSION_CODES.R)
internal class ExitReasonImport(
    private val am: ActivityManager,
    private val packageName: String,
    private val store: CrashStore,
    private val previousLog: List<String>,
) : () -> Unit {
    override fun invoke() {
        val known = store.all().map { it.id }.toSet()
        for (info in am.getHistoricalProcessExitReasons(packageName, 0, MAX)) {
            val kind = KINDS[info.reason] ?: continue
            val id = CrashStore.newId(info.timestamp, kind)
            if (id in known || store.hasJavaCrashNear(info.timestamp)) continue
            store.write(
                CrashReport(
                    id, kind, info.timestamp, BuildConfig.VERSION_NAME, info.description ?: kind, detail(info, kind),
                    logTail = LogRing.tailOf(previousLog, CrashCapture.TAIL_CHARS),
                ),
            )
        }
    }

    private fun detail(info: ApplicationExitInfo, kind: String): String {
        val trace = runCatching { info.traceInputStream?.use { it.readBytes() } }.getOrNull() ?: return ""
        return when (kind) {
            "anr" -> CrashFormat.anrExcerpt(String(trace))
            "native" -> CrashFormat.nativeExcerpt(trace)
            else -> ""
        }
    }

    companion object {
        private const val MAX = 10

        private val KINDS = mapOf(
            ApplicationExitInfo.REASON_ANR to "anr",
            ApplicationExitInfo.REASON_CRASH_NATIVE to "native",
            ApplicationExitInfo.REASON_LOW_MEMORY to "low_memory",
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE to "excessive_resources",
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE to "init_failure",
        )
    }
}
