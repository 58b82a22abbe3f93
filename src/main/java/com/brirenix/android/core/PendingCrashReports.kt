package com.brirenix.android.core

/**
 * Sends unreported crash reports as log messages: each report in [CrashFormat.messages] chunks
 * through [send] (true = sent), marked in [store] once all its chunks went out. What was not sent
 * waits for the next connect.
 */
internal class PendingCrashReports(
    private val store: CrashStore,
    private val send: (level: String, msg: String) -> Boolean,
) : () -> Unit {
    @Synchronized
    override fun invoke() {
        for (r in store.pending()) {
            if (!CrashFormat.messages(r).all { send("error", it) }) return
            store.markReported(r.id)
        }
    }
}
