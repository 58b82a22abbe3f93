/*
 * Handles the setup broadcast by turning its extras into SetupArgs and running
 * DeviceOwner.applySetup on a worker thread while a second thread sends the reply. The two threads
 * share only a latch and the captured outcome variable. The reply thread waits for the latch, then
 * builds the result code and JSON from whatever outcome exists.
 */
package com.brirenix.android.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brirenix.android.AppLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Приём SETUP-broadcast'а: `adb shell am broadcast -a <pkg>.SETUP ...`.
 * Результат настройки возвращается кодом и JSON-данными broadcast'а.
 */
class SetupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Чужие экшены игнорируем.
        val action = intent.action
        // A null action is accepted; only a non-null action other than the package name plus
        // ACTION_SUFFIX is dropped, so for package a.b only a.b.SETUP passes.
        if (action != null && action != context.packageName + ACTION_SUFFIX) {
            AppLog.w(TAG, "setup broadcast with a foreign action $action ignored")
            return
        }
        val appContext = context.applicationContext
        // extras → обычная Map для парсера.
        val extras = intent.extras?.let { b ->
            b.keySet().associateWith<String, Any?> { b.get(it) }
        } ?: emptyMap<String, Any?>()
        val args = SetupArgs.fromBroadcast(extras)
        AppLog.i(TAG, "setup broadcast: server=${args.server} code=${if (args.pairCode != null) "yes" else "no"} " +
            "kiosk=${args.kiosk} launcher=${args.launcher} errors=${args.errors}")

        // goAsync keeps the broadcast open after onReceive returns, so the reply thread can still
        // set the result.
        val result = goAsync()
        val latch = CountDownLatch(1)
        // Результат worker-нити; reply-нить отдаёт то, что успело подготовиться.
        var preparedOutcome: DeviceOwner.SetupOutcome? = null
        // Worker-нить применяет настройку.
        Thread({
            try {
                preparedOutcome = DeviceOwner.applySetup(appContext, args, "adb")
            } catch (t: Throwable) {
                AppLog.w(TAG, "setup failed", t)
            } finally {
                // Counting down in finally also releases the reply thread when setup throws,
                // leaving preparedOutcome null.
                latch.countDown()
            }
        }, "owner-setup").start()
        // Reply-нить ждёт worker не дольше WAIT_SEC и отправляет результат.
        Thread({
            try {
                val completed = latch.await(WAIT_SEC, TimeUnit.SECONDS)
                val outcome = preparedOutcome
                // With no outcome, after a timeout or an exception, the owner state is read
                // afresh.
                val ownerState = outcome?.state ?: DeviceOwner.state(appContext)
                // A timeout marks pairing as pending, while an exception that ends before the
                // timeout gives false.
                val pairPending = !completed || (outcome != null && outcome.pending)
                result.setResult(
                    SetupReply.code(args, outcome?.pair),
                    SetupReply.json(args, ownerState, outcome?.pair, pairPending),
                    null,
                )
            } finally {
                // Finishing in finally completes the broadcast even if building the reply throws.
                result.finish()
            }
        }, "owner-setup-reply").start()
    }

    companion object {
        private const val TAG = "BrireNix.owner"
        const val ACTION_SUFFIX = ".SETUP"
        private const val WAIT_SEC = 20L
    }
}
