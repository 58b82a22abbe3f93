package com.brirenix.android.update

import com.brirenix.android.cloud.AppUpdateHandler
import com.brirenix.android.cloud.ContentCache
import com.brirenix.android.cloud.DeviceMessage
import com.brirenix.android.cloud.ServerMessage
import java.io.File
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The `app_update` command: validates the args ([UpdateArgs]), downloads the APK into the
 * installer's folder, checks its size and sha256 and hands it to the installer. Progress goes to
 * [states]: downloading → verifying → installing → done | failed.
 *
 * Bad args, another edition's product or an update already running are answered at once; the rest
 * runs on its own thread and is answered after the download: ok once the install is prepared (then
 * `fire`), else the reason.
 */
class AppUpdater(
    /** The current install method. */
    private val installer: () -> AppInstaller,
    private val http: OkHttpClient,
    private val states: UpdateStateStore,
    private val log: (level: String, msg: String) -> Unit,
    /** This edition's product ([com.brirenix.android.core.Edition.product]). */
    private val product: () -> String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : AppUpdateHandler {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "app-update").apply { isDaemon = true } }

    override fun handle(command: ServerMessage.Command, reply: (DeviceMessage) -> Unit) {
        val (args, error) = UpdateArgs.fromArgs(command.args)
        if (args == null) return reply(DeviceMessage.CommandResult(command.id, false, error.orEmpty()))
        if (args.product != product()) {
            return reply(DeviceMessage.CommandResult(command.id, false, "обновление для ${args.product}, а это ${product()}"))
        }
        synchronized(states) {
            if (states.running) {
                return reply(DeviceMessage.CommandResult(command.id, false, "обновление уже идёт (${states.current.state})"))
            }
            states.set(UpdateState(UpdateState.DOWNLOADING, args.version, 0, 0, args.size, commandId = command.id, atMs = clock()))
        }
        worker.execute { run(command.id, args, reply) }
    }

    private fun run(id: String, args: UpdateArgs, reply: (DeviceMessage) -> Unit) {
        val prepared = try {
            val inst = installer()
            inst.precheck()?.let { throw UpdateFailure(it) }
            val apk = download(inst.downloadDir(), args)
            step(UpdateState.VERIFYING)
            verify(apk, args)
            step(UpdateState.INSTALLING)
            inst.prepare(apk).also { p -> p.error?.let { throw UpdateFailure(it) } }
        } catch (e: Exception) {
            val why = if (e is UpdateFailure) e.message.orEmpty() else "${e.javaClass.simpleName}: ${e.message ?: ""}".trim()
            fail(why)
            return reply(DeviceMessage.CommandResult(id, false, why))
        }
        log("info", "Обновление до ${args.version}: ${prepared.message}")
        reply(DeviceMessage.CommandResult(id, true, "установка ${args.version}: ${prepared.message}"))
        try {
            prepared.fire()
        } catch (e: Exception) {
            fail("установка не запущена: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Downloads [UpdateArgs.url] to [dir]/[UpdateArgs.filename], recording progress in the state. */
    private fun download(dir: File, args: UpdateArgs): File {
        val free = UpdateDirs.freeBytes(dir)
        if (free < args.size) throw UpdateFailure("мало места: нужно ${args.size} байт, свободно $free")
        val apk = File(dir, args.filename)
        http.newCall(Request.Builder().url(args.url).build()).execute().use { r ->
            if (!r.isSuccessful) throw UpdateFailure("загрузка не удалась: HTTP ${r.code}")
            r.body!!.byteStream().use { input ->
                apk.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var bytes = 0L
                    var percent = 0
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        bytes += n
                        val p = (bytes * 100 / args.size).coerceAtMost(100).toInt()
                        if (p != percent) {
                            percent = p
                            states.set(states.current.copy(progress = p, bytes = bytes))
                        }
                    }
                }
            }
        }
        return apk
    }

    /** Checks the size and sha256 of the download; a mismatching file is deleted. */
    private fun verify(apk: File, args: UpdateArgs) {
        val size = apk.length()
        val problem = if (size != args.size) {
            "размер файла $size байт, ожидалось ${args.size}"
        } else {
            ContentCache.sha256Hex(apk).takeIf { it != args.sha256 }?.let { "sha256 не совпадает: $it, ожидалось ${args.sha256}" }
        } ?: return
        apk.delete()
        throw UpdateFailure(problem)
    }

    private fun step(state: String) = states.set(states.current.copy(state = state, atMs = clock()))

    private fun fail(error: String) {
        states.set(states.current.copy(state = UpdateState.FAILED, error = error, atMs = clock()))
        log("error", "Обновление: $error")
    }
}
