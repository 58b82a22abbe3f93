package com.brirenix.android.cloud

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.OkHttpClient

/**
 * Агент облачного управления — соединяет [CloudClient] (сеть), [ContentSync] (файлы)
 * и [DeviceControl] (команды).
 *
 * Модель исполнения: сеть и диск обслуживаются фоновыми воркерами, а не вызывающим потоком.
 *
 * Фасад, безопасный для вызова из любого потока. Без сопряжения клиент не соединяется
 * и ничего не отправляет.
 *
 * **Живучесть.** [CloudClient] сам переподключается по [ReconnectBackoff]. На каждом `welcome`
 * обновляем имя устройства и время сервера и синхронизируем контент, если версия сменилась или
 * файлы ещё не выкачаны. Остановить клиента можно через [unpair]/[shutdown].
 */
class CloudAgent(
    /** Постоянные настройки облака: адрес сервера, токен устройства. */
    private val settings: CloudSettings,
    /** HTTP-стек для сопряжения; по умолчанию он же используется и для WebSocket. */
    http: OkHttpClient,
    /** Кеш и применение манифеста. */
    val sync: ContentSync,
    /** Управление устройством для исполнения команд. */
    private val control: DeviceControl,
    /** Доп. поля статуса и `hello`. */
    private val device: DeviceInfoProvider,
    /** Локальный идентификатор устройства — уходит серверу при сопряжении. */
    private val localDeviceId: () -> String,
    /** Модель устройства — уходит серверу при сопряжении. */
    private val model: () -> String,
    /** Мост в жизненный цикл UI (статус, смена контента, разрыв сопряжения). */
    private val listener: Listener,
    /** Расписание переподключений. */
    backoff: ReconnectBackoff = ReconnectBackoff(),
    /** Через сколько повторить загрузку контента, если она не удалась. */
    private val syncRetryMs: Long = 60_000,
    /** Сколько [refreshContentBlocking] может ждать, прежде чем ответить «загрузка в фоне». */
    private val refreshWaitMs: Long = 90_000,
    /** Proof-of-Play: журнал воспроизведения. null — фича недоступна: ничего не пишем и не шлём. */
    val pop: PopQueue? = null,
    /** Обработчик долгих команд — исполняется в отдельном воркере. */
    private val asyncCommands: AsyncCommandHandler? = null,
    /** Как часто проверять, пора ли слать PoP-очередь. */
    private val popTickMs: Long = 5_000,
    /** Реальное время. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Причина, по которой перезагрузка устройства сейчас запрещена, или null. */
    private val rebootBlocked: () -> String? = { null },
    /** Аппаратная перезагрузка контроллера; null — недоступна. */
    private val controllerReboot: ControllerReboot? = null,
    /**
     * Пауза между ответом на команду и отставленным действием — чтобы подтверждение успело
     * уйти на сервер.
     */
    private val afterDelayMs: Long = 1_500,
    /** HTTP-стек WebSocket. По умолчанию — [http]. */
    wsHttp: OkHttpClient = http,
    /** Коррекция часов по серверу. null — без коррекции. */
    val timeSync: TimeSync? = null,
    /** Обработчик команды `app_update`. */
    private val appUpdate: AppUpdateHandler? = null,
    /** Локальный журнал: (уровень, сообщение). */
    private val localLog: (String, String) -> Unit = { _, _ -> },
) {
    /** Последняя ссылка на манифест от сервера — используется, если она на том же хосте. */
    @Volatile private var lastManifestUrl: String? = null

    /** Момент последней отправки play_log — чтобы не слать журнал чаще, чем велено. */
    @Volatile private var lastPopSendMs = 0L

    /** Последний подтверждённый сервером `seq` PoP-пачки. */
    @Volatile var lastPopAckSeq = 0L
        private set

    /** Одна отложенная повторная загрузка. */
    private var retryTask: ScheduledFuture<*>? = null

    /** Сервер отклонил `time_sync` в этой сессии — больше не запрашиваем. */
    @Volatile
    var timeSyncRejected = false
        private set

    /** Результат последней синхронизации. */
    @Volatile
    var lastSyncMessage = ""
        private set

    /** Кольцо последних ошибок — уходит серверу в статусе. */
    val errors = ErrorJournal()

    private val logThrottle = LogThrottle()

    private val pairing = PairingClient(http)

    /** Команды исполняются по одной: перезапуск не наезжает на рефреш. */
    private val commandWorker = Executors.newSingleThreadExecutor { Thread(it, "cloud-cmd").apply { isDaemon = true } }

    /** Синхронизации манифеста — только по одной за раз. */
    private val contentWorker =
        Executors.newSingleThreadScheduledExecutor {
            Thread(it, "cloud-sync").apply { isDaemon = true }
        }

    /** Долгие команды — отдельно от коротких. */
    private val slowWorker = Executors.newSingleThreadExecutor { Thread(it, "cloud-hw").apply { isDaemon = true } }

    /** Воркер proof-of-play: тикает с периодом [popTickMs], шлёт пачки. */
    private val popWorker =
        Executors.newSingleThreadScheduledExecutor {
            Thread(
                it,
                "cloud-pop",
            ).apply { isDaemon = true }
        }

    private val executor = CommandExecutor(
        control,
        { refreshContentBlocking() },
        { client.screenshotMaxBytes },
        rebootBlocked,
        controllerReboot,
    )

    val client: CloudClient =
        CloudClient(
            http = wsHttp,
            handler =
                object : CloudClient.Handler {
                    override fun hello(): DeviceMessage.Hello = device.hello(sync.appliedVersion)

                    override fun status(): DeviceMessage.Status = statusMessage()

                    override fun onWelcome(welcome: ServerMessage.Welcome) {
                        // Новая сессия — снова разрешаем запросы синхронизации времени.
                        timeSyncRejected = false
                        settings.deviceName = welcome.deviceName
                        ScheduleClock.onServerTime(welcome.serverTime)
                        // Новая сессия — PoP-пачку можно слать сразу.
                        lastPopSendMs = 0L
                        welcome.manifestUrl?.let { lastManifestUrl = it }
                        // Соединились заново: подтягиваем контент, если сменился или ещё не выкачан.
                        val applied = sync.applied
                        // If nothing has been applied, this is false and the check relies only on
                        // the version comparison.
                        val contentMissing = applied != null && sync.cache.missing(applied).isNotEmpty()
                        // A version match alone is not enough: files missing from the cache also
                        // trigger a sync.
                        if (welcome.manifestVersion != sync.appliedVersion || contentMissing) {
                            requestSync(force = false, manifestUrl = welcome.manifestUrl)
                        }
                    }

                    override fun onContentUpdate(update: ServerMessage.ContentUpdate) {
                        requestSync(force = false, manifestUrl = update.manifestUrl)
                    }

                    override fun onCommand(
                        command: ServerMessage.Command,
                        reply: (DeviceMessage) -> Unit,
                    ) {
                        // Обновление приложения — отдельный путь: обработчик отвечает сам.
                        val appUpdateHandler = appUpdate
                        // app_update is checked before the async handler, so it takes this path
                        // even if asyncCommands also claims it.
                        if (appUpdateHandler != null && command.command == APP_UPDATE) {
                            try {
                                appUpdateHandler.handle(command, reply)
                            } catch (e: Exception) {
                                // Ошибку докладываем в том же command.id.
                                reply(
                                    DeviceMessage.CommandResult(
                                        command.id,
                                        false,
                                        "app_update: ${e.javaClass.simpleName}: ${e.message ?: ""}".trim(),
                                    ),
                                )
                            }
                            // The handler replies on its own; only an exception leads to a reply
                            // here, carrying the same command.id.
                            return
                        }
                        // Долгие команды исполняются в отдельном воркере, чтобы не задерживать короткие.
                        val asyncHandler = asyncCommands
                        if (asyncHandler != null && asyncHandler.handles(command.command)) {
                            // Long commands run on their own thread so the short-command queue is
                            // not blocked. They are still serialised among themselves.
                            slowWorker.execute {
                                // Сбой не прячем: докладываем ok=false с классом ошибки.
                                val commandResult =
                                    try {
                                        asyncHandler.execute(command)
                                    } catch (e: Exception) {
                                        DeviceMessage.CommandResult(
                                            command.id,
                                            false,
                                            "${command.command}: ${e.javaClass.simpleName}: ${e.message ?: ""}".trim(),
                                        )
                                    }
                                reply(commandResult)
                            }
                            return
                        }
                        // Короткие команды — по одной в командном воркере.
                        commandWorker.execute {
                            // Сначала ответ, затем отставленное действие (рестарт/перезагрузка).
                            val result = executor.execute(command)
                            // The reply is sent before the delayed action runs, and afterDelayMs
                            // gives it time to leave before a restart or reboot cuts the
                            // connection.
                            reply(result.reply)
                            result.after?.let { finisher ->
                                Thread.sleep(afterDelayMs)
                                try {
                                    finisher()
                                } catch (e: Exception) {
                                    // A failing finisher is logged and swallowed so the command
                                    // worker thread survives for later commands.
                                    log("error", "${command.command}: ${e.javaClass.simpleName}: ${e.message ?: ""}".trim())
                                }
                            }
                        }
                    }

                    override fun onPlayLogAck(ack: ServerMessage.PlayLogAck) {
                        popWorker.execute {
                            val queue = pop ?: return@execute
                            // lastPopAckSeq moves only when the queue accepts the ack. This runs
                            // on popWorker, in order with ticks and appends.
                            if (queue.ack(ack.seq)) lastPopAckSeq = ack.seq
                            // Приняли — не ждём следующего тика: если в хвосте ещё пачки, шлём их сразу.
                            if (queue.hasPending()) sendPopBatch()
                        }
                    }

                    /** Запрос синхронизации времени; после отказа сервера в этой сессии не шлём. */
                    override fun timeSyncRequest(): DeviceMessage? = if (timeSyncRejected) null else timeSync?.request()

                    override fun onTimeSync(reply: ServerMessage.TimeSync) {
                        timeSync?.onReply(reply.t0, reply.serverMs)
                    }

                    override fun onServerError(error: ServerMessage.Error) {
                        // Отказ сервера в `time_sync` — не ошибка: выключаем запросы до следующей
                        // сессии и в журнал ошибок не пишем.
                        if (isTimeSyncRejection(error)) {
                            // The refusal is kept out of errors so it does not show up in
                            // status.errors on every report.
                            timeSyncRejected = true
                        } else {
                            errors.add("server: ${error.code} ${error.message}".trim())
                        }
                    }

                    override fun onUnpaired(reason: String) {
                        // Сервер отклонил токен — забываем сопряжение.
                        settings.clearPairing()
                        errors.add("облако: токен отклонён ($reason)")
                        listener.onPairingChanged(paired = false)
                    }

                    override fun onStatusChanged(status: CloudStatus) {
                        listener.onCloudStatus(status)
                    }
                },
            backoff = backoff,
        )

    init {
        // Тик PoP-очереди — только если журнал доступен.
        pop?.let {
            // A fixed delay measures from the end of each tick, so a slow send never overlaps the
            // next tick.
            popWorker.scheduleWithFixedDelay(
                {
                    // Тик жив всегда: каждое его исключение без этого убило бы воркер насовсем.
                    @Suppress("TooGenericExceptionCaught")
                    try {
                        // An exception that escapes a scheduleWithFixedDelay task cancels all
                        // later runs, so everything is caught here.
                        popTick()
                    } catch (_: Throwable) {
                        // тик не имеет права убить себя
                    }
                },
                popTickMs, popTickMs,
                TimeUnit.MILLISECONDS,
            )
        }
    }

    val status: CloudStatus get() = client.status
    val isPaired: Boolean get() = settings.isPaired
    val serverUrl: String? get() = settings.serverUrl
    val deviceName: String? get() = settings.deviceName

    /** Доступна ли перезагрузка устройства. */
    fun canRebootDevice(): Boolean = executor.canRebootDevice()

    // --- Proof-of-Play -------------------------------------------------------

    /** Эффективный конфиг: тот, что прислал сервер, либо [PopConfig.DISABLED] до первого manifest. */
    fun popConfig(): PopConfig = if (settings.isPaired) sync.applied?.config?.pop ?: PopConfig.DISABLED else PopConfig.DISABLED

    /**
     * Записать событие воспроизведения. Диск не блокируем, пишем в PoP-воркере.
     * Эффекта нет, пока фича не включена сервером или недоступна.
     */
    fun recordPlay(entry: Map<String, Any?>) {
        val queue = pop ?: return
        // Checked on the calling thread; entries are dropped, not queued, while the server has PoP
        // disabled or before the first manifest.
        if (!popConfig().enabled) return
        popWorker.execute {
            @Suppress("TooGenericExceptionCaught") // одна битая запись не имеет права убить воркер
            try {
                // Append runs on popWorker so the caller never blocks on disk and writes stay
                // ordered with sends.
                queue.append(entry)
            } catch (e: Exception) {
                errors.add("proof-of-play: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /** Тик воркера: слать, если пора по `batch_sec` И если мы вообще на связи. */
    private fun popTick() {
        val queue = pop ?: return
        if (client.status.state != CloudState.CONNECTED) return
        val batchMs = popConfig().batchSec * 1000L
        // A zero lastPopSendMs means nothing has been sent in this session, so the first batch
        // goes out without waiting batchSec. For example, batchSec = 30 gives 30 000 ms between
        // sends.
        if (lastPopSendMs != 0L && clock() - lastPopSendMs < batchMs) return
        if (!queue.hasPending()) return
        sendPopBatch()
    }

    /** Отправить следующую пачку PoP, если на связи. */
    private fun sendPopBatch() {
        val queue = pop ?: return
        if (client.status.state != CloudState.CONNECTED) return
        val batch = queue.nextBatch() ?: return
        // lastPopSendMs advances only when send returns true, so a batch that was not sent is
        // retried on the next tick instead of waiting a full interval.
        if (client.send(DeviceMessage.PlayLog(batch.seq, batch.lines))) {
            // Время отправки фиксируем, только если сообщение ушло.
            lastPopSendMs = clock()
        }
    }

    /** Установить соединение, если есть сопряжение; без него — остановить клиента. */
    fun start() {
        val token = settings.token
        if (token == null) {
            // unpaired = true, the same value unpair uses, is also passed when start() finds
            // no token.
            client.stop(unpaired = true)
        } else {
            client.start(
                CloudClient.Endpoint(wsUrl = settings.wsUrl, token = token),
            )
        }
    }

    /** Полная остановка клиента и всех воркеров. */
    fun shutdown() {
        // shutdownNow interrupts running tasks, including a command sleeping before its delayed
        // action, so that action may never run.
        client.shutdown()
        commandWorker.shutdownNow()
        contentWorker.shutdownNow()
        slowWorker.shutdownNow()
        popWorker.shutdownNow()
    }

    // --- сопряжение ----------------------------------------------------------

    /**
     * Сопряжение по коду. Сохраняет token и сразу соединяется.
     */
    @Synchronized
    fun pair(
        serverUrl: String?,
        code: String,
    ): PairResult {
        // Order matters: a non-blank URL that normalizes gives the base. A non-blank URL that
        // fails to normalize is an error and does not fall back. Only a null or blank argument
        // falls back to the stored server URL.
        val base =
            (serverUrl?.takeIf { it.isNotBlank() }?.let { CloudSettings.normalizeServerUrl(it) })
                ?: serverUrl?.takeIf { it.isNotBlank() }?.let { return pairFailedBadUrl() }
                ?: settings.serverUrl
                ?: return pairFailedBadUrl()

        val result = pairing.pair(base, code, localDeviceId(), model())
        if (result is PairResult.Ok) {
            // The token is saved before start(), because start() reads settings.token and would
            // otherwise stop the client.
            settings.savePairing(base, result)
            // The socket manifest link belonged to the old server, so it is dropped before the new
            // connection starts.
            lastManifestUrl = null // новый адрес, старое расположение манифеста больше не годится
            start()
            listener.onPairingChanged(paired = true)
        }
        return result
    }

    /** Разорвать сопряжение — забыть токен локально. */
    @Synchronized
    fun unpair() {
        settings.clearPairing()
        client.stop(unpaired = true)
        listener.onPairingChanged(paired = false)
    }

    /**
     * Сменить адрес сервера. Если при этом сопряжение сброшено — остановить клиента и уведомить.
     */
    @Synchronized
    fun setServerUrl(url: String): Boolean {
        val wasPaired = settings.isPaired
        if (!settings.setServerUrl(url)) return false
        // Only a change that actually drops pairing stops the client. A URL change that keeps
        // pairing leaves the connection as it is.
        if (wasPaired && !settings.isPaired) {
            client.stop(unpaired = true)
            listener.onPairingChanged(paired = false)
        }
        return true
    }

    /**
     * Записать событие в локальный журнал и, если на связи с облаком, отправить серверу
     * (с ограничением частоты). Ошибки также попадают в [errors].
     */
    fun log(
        level: String,
        message: String,
    ) {
        // Диагностика не должна падать из-за журнала.
        @Suppress("TooGenericExceptionCaught")
        try {
            localLog(level, message)
        } catch (_: Throwable) {
            // журнал не имеет права уронить диагностику
        }
        if (level == "error") errors.add(message)
        // Forwarding to the server is rate-limited and only happens while connected. Errors still
        // go to the local journal whether or not the message is sent.
        if (client.status.state == CloudState.CONNECTED && logThrottle.tryAcquire()) {
            // The message is cut to 1000 characters to keep it small.
            client.send(DeviceMessage.Log(level, message.take(1000)))
        }
    }

    // --- внутреннее ---------------------------------------------------------

    /** Полный статус для сервера: поля устройства плюс версия манифеста и последние ошибки. */
    fun statusMessage(): DeviceMessage.Status {
        val fields = device.statusFields().toMutableMap()
        fields["manifest_version"] = sync.appliedVersion
        fields["errors"] = errors.recent()
        return DeviceMessage.Status(fields)
    }

    /**
     * Запросить синхронизацию контента в фоновом воркере; [manifestUrl] запоминается
     * для следующих прогонов.
     */
    fun requestSync(
        force: Boolean,
        manifestUrl: String? = null,
    ): Future<ContentSync.Outcome> {
        if (manifestUrl != null) lastManifestUrl = manifestUrl
        return contentWorker.submit<ContentSync.Outcome> { runSync(force) }
    }

    /** Один прогон: выбор адреса манифеста → [ContentSync.sync] → учёт результата. */
    private fun runSync(force: Boolean): ContentSync.Outcome {
        if (!settings.isPaired) return ContentSync.Outcome.Failed(listOf("нет сопряжения"))

        // takeIf keeps a null lastManifestUrl as null, which falls through to settings.manifestUrl
        // on the next line.
        val fromWs = lastManifestUrl.takeIf { it != null && CloudSettings.sameHost(it, settings.serverUrl) }
        val url = fromWs ?: settings.manifestUrl

        // The URL from the socket is used only when its host matches the configured server;
        // otherwise the manifest address from settings is used, so a stale link after a server
        // change is ignored.
        val outcome = sync.sync(url, force)
        when (outcome) {
            is ContentSync.Outcome.Applied -> {
                retryTask?.cancel(false)
                retryTask = null
                // Clearing happens before the manifest warnings are added, so after a successful
                // sync the journal holds only this manifest's warnings and later messages.
                errors.clear() // успешная синхронизация гасит хвост ошибок журнала
                val version = outcome.manifest.version
                val count = outcome.manifest.items.size
                lastSyncMessage = "манифест v$version: $count элементов"
                // Предупреждения манифеста — в журнал ошибок.
                outcome.warnings.forEach { errors.add(it) }

                listener.onContentApplied(outcome.manifest)
                log("info", "Контент обновлён: $lastSyncMessage")
                if (outcome.warnings.isNotEmpty()) {
                    log("warn", "Манифест: ${outcome.warnings.joinToString("; ").take(900)}")
                }

                // Новая версия уходит серверу сразу, не дожидаясь очередного статуса.
                client.sendStatusNow()
            }
            is ContentSync.Outcome.Unchanged -> {
                // Версия не изменилась — повтор не нужен.
                retryTask?.cancel(false)
                retryTask = null
                lastSyncMessage = "манифест v${outcome.manifest?.version ?: 0} актуален"
            }
            is ContentSync.Outcome.Failed -> {
                // first() throws on an empty list, so a Failed outcome is expected to carry at
                // least one error.
                lastSyncMessage = "ошибка: ${outcome.errors.first()}"
                // Ошибки уходят серверу в `status.errors`.
                outcome.errors.forEach { errors.add(it) }
                log("error", "Не удалось обновить контент: ${outcome.errors.joinToString("; ").take(500)}")
                // Планируем один повтор, если он ещё не запланирован.
                if (retryTask == null || retryTask?.isDone == true) {
                    retryTask =
                        contentWorker.schedule(
                            {
                                // The retry runs on contentWorker, the same single thread as
                                // runSync, so retryTask is only touched from that thread here and
                                // needs no lock.
                                retryTask = null
                                // A failed retry reaches this branch again and schedules the next
                                // attempt, so retries repeat every syncRetryMs until a sync is
                                // applied, is unchanged, or pairing is lost.
                                runSync(force = false)
                            },
                            syncRetryMs,
                            TimeUnit.MILLISECONDS,
                        )
                }
            }
        }
        return outcome
    }

    /**
     * Синхронизация для команды обновления контента: ждём результат не дольше [refreshWaitMs];
     * не уложились — отвечаем «загрузка продолжается в фоне».
     */
    private fun refreshContentBlocking(): ControlResult =
        try {
            // force = true bypasses the version check. A timeout only stops the wait; the task
            // keeps running on contentWorker and still updates state when it ends.
            val outcome = requestSync(force = true).get(refreshWaitMs, TimeUnit.MILLISECONDS)
            when (outcome) {
                is ContentSync.Outcome.Applied ->
                    ControlResult(true, "манифест v${outcome.manifest.version}, ${outcome.manifest.items.size} элементов")
                is ContentSync.Outcome.Unchanged ->
                    ControlResult(true, "манифест v${outcome.manifest?.version ?: 0} актуален, файлы на месте")
                is ContentSync.Outcome.Failed ->
                    ControlResult(false, outcome.errors.joinToString("; ").take(500))
            }
        } catch (e: TimeoutException) {
            // A timeout is reported as success because the download has not failed, it is only
            // still running.
            ControlResult(true, "загрузка продолжается в фоне")
        }

    private fun pairFailedBadUrl() = PairResult.Failed(0, "bad_request", "Неверный адрес сервера")

    /** Обратные вызовы агента для приложения. */
    interface Listener {
        /** Локальный плейлист только что заменён загруженным из облака. */
        fun onContentApplied(manifest: Manifest) {}

        /** Сопряжение установлено или сброшено. */
        fun onPairingChanged(paired: Boolean) {}

        /** Сменилось состояние соединения. */
        fun onCloudStatus(status: CloudStatus) {}
    }

    companion object {
        const val APP_UPDATE = "app_update"

        /**
         * Ошибка сервера — отказ в сообщении `time_sync`, которого он не знает.
         * Проверяем и код, и текст.
         */
        fun isTimeSyncRejection(e: ServerMessage.Error): Boolean =
            e.message.contains("time_sync") &&
                (e.code.contains("unknown") || e.message.contains("unknown", ignoreCase = true))
    }
}
