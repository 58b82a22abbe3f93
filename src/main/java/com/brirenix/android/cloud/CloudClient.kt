package com.brirenix.android.cloud

import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Клиент облачного WebSocket-соединения.
 * Владеет сокетом, handshake, heartbeat и переподключением.
 *
 * Вся логика выполняется на едином однопоточном executor'е.
 * Сетевые callback'и OkHttp (другой поток) только переносят
 * событие на executor — остальное происходит уже в очереди.
 */
class CloudClient(
    http: OkHttpClient,
    private val handler: Handler,
    private val backoff: ReconnectBackoff = ReconnectBackoff(),
    /** Минимальная пауза перед переподключением при конфликте. */
    private val conflictDelayMs: Long = ClosePolicy.CONFLICT_DELAY_MS,
    private val appPingIntervalMs: Long = 120_000L,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Пауза между первыми замерами времени после handshake. */
    private val timeSyncQuickMs: Long = 1_000,
    /** Пауза между последующими замерами времени. */
    private val timeSyncIntervalMs: Long = 30_000,
    private val timeSyncBurst: Int = 5,
) {
    /**
     * Обратные вызовы плеера. Все вызовы уже идут на очереди клиента.
     */
    interface Handler {
        /** Сообщение для handshake. */
        fun hello(): DeviceMessage.Hello
        /** Сервер принял handshake. */
        fun onWelcome(welcome: ServerMessage.Welcome)
        /** Сервер сообщил об обновлении содержимого. */
        fun onContentUpdate(update: ServerMessage.ContentUpdate)
        /**
         * Команда сервера. Ответ передаётся через `reply`; повторные
         * вызовы `reply` для той же команды игнорируются.
         */
        fun onCommand(command: ServerMessage.Command, reply: (DeviceMessage) -> Unit)
        /** Текущий статус устройства. */
        fun status(): DeviceMessage.Status

        /**
         * Запрос сверки времени. Если возвращает null —
         * сообщение не посылается.
         */
        fun timeSyncRequest(): DeviceMessage? = null
        /** Ответ сервера на time_sync. */
        fun onTimeSync(reply: ServerMessage.TimeSync) {}

        /** Неверный токен, плеер снят с аккаунта — дальше не стучимся. */
        fun onUnpaired(reason: String)
        /** Ошибка, присланная сервером. */
        fun onServerError(error: ServerMessage.Error) {}
        /** Сервер подтвердил приём журнала воспроизведения. */
        fun onPlayLogAck(ack: ServerMessage.PlayLogAck) {}
        /** Смена состояния соединения. */
        fun onStatusChanged(status: CloudStatus) {}
    }

    /**
     * With no read timeout, a dead connection is detected only by OkHttp's 20 s WebSocket ping,
     * which fails the socket through `onFailure`.
     */
    private val http = http.newBuilder()
        .pingInterval(20L, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // постоянное соединение, не таймаутим
        .build()

    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "cloud-ws").apply { isDaemon = true }
    }

    /** Текущий адрес подключения; null — клиент остановлен. */
    private var endpoint: Endpoint? = null

    /** Повторно пришедшие команды получают сохранённый ответ. */
    private val deduper = CommandDeduper()

    /**
     * Written only on the executor thread. Volatile so other threads read the latest value.
     */
    @Volatile var status = CloudStatus(CloudState.STOPPED); private set
    /** Последний удачный handshake. Null до первого handshake. */
    @Volatile var lastWelcome: ServerMessage.Welcome? = null; private set
    private var statusIntervalSec = Protocol.DEFAULT_STATUS_INTERVAL_SEC
    /** Потолок размера скриншота из handshake. */
    @Volatile var screenshotMaxBytes = Protocol.DEFAULT_SCREENSHOT_MAX_BYTES; private set

    private var socket: WebSocket? = null
    private var generation = 0
    private var reconnectTask: ScheduledFuture<*>? = null
    private var statusTask: ScheduledFuture<*>? = null
    private var pingTask: ScheduledFuture<*>? = null
    /** Следующий замер времени в серии. */
    private var timeSyncTask: ScheduledFuture<*>? = null
    private var timeSyncSent = 0

    /**
     * Результаты команд, ещё не подтверждённые Pong'ом:
     * id команды → (отправленный кадр, время отправки). Каждый отправленный
     * Ping запоминает набор неподтверждённых на тот момент id, соответствующий
     * Pong снимает их из таблицы.
     */
    private val unconfirmed: MutableMap<String, Pair<String, Long>> = Collections.synchronizedMap(LinkedHashMap())
    private val pingsInFlight = ArrayDeque<Set<String>>()

    fun start(endpoint: Endpoint) = post {
        this.endpoint = endpoint
        backoff.reset()
        // The previous socket is closed and its generation invalidated before the new one opens,
        // so its close events cannot schedule a reconnect.
        closeSocket(1000, "restart")
        connect()
    }

    fun stop(unpaired: Boolean = false) = post {
        endpoint = null
        closeSocket(1000, "stop")
        setStatus(CloudStatus(if (unpaired) CloudState.UNPAIRED else CloudState.STOPPED))
    }

    /**
     * Переподключиться немедленно, если клиент ждёт повторной попытки.
     * В остальных состояниях ничего не делает.
     */
    fun reconnectNow() = post {
        // Only the WAITING state is cut short. A CONFLICT pause is never shortened here.
        if (endpoint != null && status.state == CloudState.WAITING) {
            reconnectTask?.cancel(false)
            connect()
        }
    }

    /** Отправка сообщения в текущий сокет. */
    fun send(message: DeviceMessage): Boolean = sendRaw(Protocol.encode(message))

    /** Немедленно отправить статус, если соединение установлено. */
    fun sendStatusNow() = post {
        if (status.state == CloudState.CONNECTED) send(handler.status())
    }

    fun shutdown() {
        stop()
        scheduler.shutdown()
    }

    private fun post(block: () -> Unit) {
        // After `shutdown` new work is silently dropped. The `stop` posted just before `shutdown`
        // still runs, because an already-queued task is executed.
        if (scheduler.isShutdown) return
        scheduler.execute {
            try {
                block()
            } catch (e: Exception) {
                // An exception is reported in the status message instead of escaping, so the
                // executor thread keeps serving the queue.
                setStatus(status.copy(detail = "internal: ${e.javaClass.simpleName}: ${e.message}"))
            }
        }
    }

    /**
     * Returns false when there is no socket. Otherwise it returns OkHttp's answer on whether the
     * frame was queued.
     */
    private fun sendRaw(text: String): Boolean = socket?.send(text) ?: false

    private fun connect() {
        val endpoint = endpoint ?: return
        reconnectTask?.cancel(false)
        // The counter is bumped before the listener is created, so events from any earlier socket
        // cannot match this one.
        val gen = ++generation
        setStatus(CloudStatus(CloudState.CONNECTING))

        val request = try {
            Request.Builder()
                .url(endpoint.wsUrl)
                .header("Authorization", "Bearer ${endpoint.token}")
                .build()
        } catch (e: IllegalArgumentException) {
            // A malformed URL cannot be fixed by retrying, so the client stops instead of
            // scheduling a reconnect. The endpoint stays set.
            setStatus(CloudStatus(CloudState.STOPPED, "неверный адрес: ${endpoint.wsUrl}"))
            return
        }
        // Each listener captures the generation current at creation and posts every event to the
        // executor. Once `dropSocket` or a newer `connect` bumps the counter, late events from the
        // old socket are ignored.
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = post { if (gen == generation) onOpen() }
            override fun onMessage(webSocket: WebSocket, text: String) = post { if (gen == generation) onText(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Отвечаем на закрывающий фрейм сервера собственным.
                webSocket.close(1000, null)
                post { if (gen == generation) onClosed(code, reason) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = post { if (gen == generation) onClosed(code, reason) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val code = response?.code
                post { if (gen == generation) onFailure(code, t) }
            }
        })
    }

    // ---- события сокета ------------------------------------------------

    private fun onOpen() {
        setStatus(CloudStatus(CloudState.HANDSHAKE))
        send(handler.hello())
    }

    private fun onText(text: String) {
        // Frames that fail to decode are dropped without changing state.
        when (val message = Protocol.decode(text)) {
            null -> return
            is ServerMessage.Welcome -> {
                lastWelcome = message
                // Backoff restarts only after a successful welcome, not on socket open. A server
                // that accepts the socket and then closes it keeps increasing the delay.
                backoff.reset()
                screenshotMaxBytes = message.screenshotMaxBytes
                statusIntervalSec = message.statusIntervalSec
                setStatus(CloudStatus(CloudState.CONNECTED, message.deviceName.orEmpty(), connectedSinceMs = clock()))
                handler.onWelcome(message)
                // стартовый статус
                send(handler.status())
                // переотправить результаты команд, не подтверждённые Pong'ом
                resendUnconfirmed()
                scheduleTimers()
            }
            is ServerMessage.ContentUpdate -> handler.onContentUpdate(message)
            is ServerMessage.Command -> onCommand(message)
            is ServerMessage.TimeSync -> handler.onTimeSync(message)
            is ServerMessage.Pong -> onPong()
            is ServerMessage.PlayLogAck -> handler.onPlayLogAck(message)
            is ServerMessage.Error -> handler.onServerError(message)
            is ServerMessage.Unknown -> Unit // неизвестные сообщения игнорируются
        }
    }

    private fun onCommand(command: ServerMessage.Command) {
        if (!deduper.firstTime(command.id)) {
            // For a repeated id the stored frame is resent. If the first result was too large or
            // has not been produced yet, nothing is sent.
            deduper.resultFor(command.id)?.let { sendRaw(it) }
            return
        }
        // `replied` is read and written only inside `post`, so on the single executor thread.
        // Later calls to `reply` for this command do nothing.
        var replied = false
        handler.onCommand(command) { reply ->
            post {
                // защита от двойной отправки результата
                if (replied) return@post
                replied = true
                val encoded = Protocol.encode(reply)
                // Results up to 16 384 chars are kept for replay to duplicate commands. Results up
                // to 65 536 chars are kept for resend until a Pong confirms them. Anything larger
                // is sent once only.
                if (encoded.length <= 16_384) deduper.rememberResult(command.id, encoded)
                // Результат хранится до подтверждения Pong'ом; слишком большие
                // кадры в таблицу не попадают.
                if (encoded.length <= 65_536) {
                    unconfirmed[command.id] = encoded to clock()
                }
                sendRaw(encoded)
                // первая проба подтверждения — сразу после ответа
                if (status.state == CloudState.CONNECTED) sendConfirmingPing()
                // и свежий статус — без ожидания таймера
                if (status.state == CloudState.CONNECTED) send(handler.status())
            }
        }
    }

    /** Id результатов, ещё не подтверждённых Pong'ом. */
    fun unconfirmedResults(): Set<String> = synchronized(unconfirmed) { unconfirmed.keys.toSet() }

    private fun sendConfirmingPing() {
        // The id snapshot is queued only when `send` succeeded. A Ping that never left the socket
        // gets no Pong and must not take a slot in the FIFO.
        if (send(DeviceMessage.Ping)) pingsInFlight.addLast(unconfirmedResults())
    }

    /** Снять подтверждённое одним Pong. Порядок Pong'ов в сокете FIFO,
     *  значит i-й Pong подтверждает ровно i-й Ping — берём метку с головы. */
    private fun onPong() {
        // Pongs are matched positionally, so `pingsInFlight` must hold exactly one entry per Ping
        // that was actually sent. An extra or missing entry shifts every later confirmation onto
        // the wrong set of ids.
        val confirmed = pingsInFlight.removeFirstOrNull() ?: return
        for (id in confirmed) unconfirmed.remove(id)
    }

    /** После welcome переотправить неподтверждённые результаты, отправленные
     *  не раньше чем RESEND_WINDOW_MS назад, и запросить их подтверждение. */
    private fun resendUnconfirmed() {
        // Pongs for Pings sent on an earlier socket will never arrive, so the FIFO restarts empty
        // on every welcome.
        pingsInFlight.clear()
        val now = clock()
        val frames: List<String>
        synchronized(unconfirmed) {
            // Entries older than RESEND_WINDOW_MS (900 000 ms, 15 min) are dropped without
            // resending. For example, a result sent at t=0 is still resent at a welcome at t=900
            // 000 but dropped at t=900 001.
            unconfirmed.entries.removeAll { now - it.value.second > RESEND_WINDOW_MS }
            frames = unconfirmed.values.map { it.first }
        }
        if (frames.isEmpty()) return
        for (frame in frames) sendRaw(frame)
        sendConfirmingPing()
    }

    // ---- таймеры --------------------------------------------------------

    private fun scheduleTimers() {
        cancelTimers()
        val interval = statusIntervalSec.toLong()
        // A task under `scheduleWithFixedDelay` that throws is never run again, so errors from
        // `handler.status()` are swallowed to keep the timer alive.
        statusTask = scheduler.scheduleWithFixedDelay({
            try {
                if (status.state == CloudState.CONNECTED) send(handler.status())
            } catch (e: Exception) {
            }
        }, interval, interval, TimeUnit.SECONDS)
        pingTask = scheduler.scheduleWithFixedDelay({
            if (status.state == CloudState.CONNECTED) sendConfirmingPing()
        }, appPingIntervalMs, appPingIntervalMs, TimeUnit.MILLISECONDS)
        // Серия замеров: первые timeSyncBurst с паузой timeSyncQuickMs,
        // затем каждые timeSyncIntervalMs.
        timeSyncSent = 0
        // The first measurement fires immediately. With the defaults, measurements 2–5 follow at 1
        // 000 ms intervals, then one every 30 000 ms.
        scheduleTimeSync(0L)
    }

    /** Одна точка серии. Замер, запланированный для прежнего сокета,
     *  после переподключения не выполняется. */
    private fun scheduleTimeSync(delayMs: Long) {
        val gen = generation
        timeSyncTask = scheduler.schedule({
            try {
                // A point scheduled for an earlier socket stops the series. If the state is not
                // CONNECTED, the series also ends and is not rescheduled.
                if (gen != generation) return@schedule
                if (status.state == CloudState.CONNECTED) {
                    handler.timeSyncRequest()?.let { send(it) }
                    timeSyncSent++
                    scheduleTimeSync(if (timeSyncSent < timeSyncBurst) timeSyncQuickMs else timeSyncIntervalMs)
                }
            } catch (e: Exception) {
            }
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun cancelTimers() {
        statusTask?.cancel(false)
        pingTask?.cancel(false)
        timeSyncTask?.cancel(false)
        statusTask = null
        pingTask = null
        timeSyncTask = null
    }

    // ---- закрытие и переподключение --------------------------------------

    private fun onClosed(code: Int, reason: String) {
        dropSocket()
        val decision = ClosePolicy.forCloseCode(code)
        decide(decision, "закрыто сервером: $code ${reason.take(100)}".trim())
    }

    private fun onFailure(httpCode: Int?, t: Throwable) {
        dropSocket()
        // When the server answered with an HTTP code, that code is the reason shown. Otherwise the
        // exception class and message are used.
        val why = httpCode?.let { "HTTP $it" } ?: "${t.javaClass.simpleName}: ${t.message.orEmpty()}".trim()
        decide(ClosePolicy.forHandshakeFailure(httpCode), why)
    }

    /** Реакция на закрытие: снять с аккаунта, выждать паузу конфликта
     *  или переподключиться по backoff. */
    private fun decide(decision: CloseDecision, why: String) {
        // A null endpoint means `stop` ran or the device was unpaired. In that case the close is
        // expected and no retry is scheduled.
        if (endpoint == null) return // остановлено нами
        when (decision) {
            CloseDecision.Unpaired -> {
                endpoint = null
                setStatus(CloudStatus(CloudState.UNPAIRED, why))
                handler.onUnpaired(why)
            }
            is CloseDecision.Conflict ->
                // пауза не меньше conflictDelayMs
                scheduleReconnect(decision.delayMs.coerceAtLeast(conflictDelayMs), CloudState.CONFLICT, why)
            CloseDecision.Reconnect ->
                scheduleReconnect(backoff.nextDelayMs(), CloudState.WAITING, why)
        }
    }

    private fun scheduleReconnect(delayMs: Long, state: CloudState, why: String) {
        reconnectTask?.cancel(false)
        setStatus(CloudStatus(state, why, retryAtMs = clock() + delayMs))
        // `endpoint` is checked again when the task fires, because `stop` may run in between.
        reconnectTask = scheduler.schedule({ if (endpoint != null) connect() }, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun dropSocket() {
        cancelTimers()
        socket = null
        // Bumping the generation here cuts off callbacks and pending time-sync points of the
        // dropped socket. That is why `onClosing` followed by `onClosed` triggers only one
        // `decide`: the first call drops the socket, and the second sees a stale generation.
        generation++
        // Неподтверждённые результаты намеренно не очищаются здесь: их
        // переотправляет `resendUnconfirmed()` после следующего welcome.
    }

    private fun closeSocket(code: Int, reason: String) {
        reconnectTask?.cancel(false)
        socket?.close(code, reason)
        dropSocket()
    }

    private fun setStatus(s: CloudStatus) {
        status = s
        // Сбой обработчика не влияет на состояние клиента.
        try {
            // Exceptions from the handler are swallowed, so `status` is already updated even if
            // the callback fails.
            handler.onStatusChanged(s)
        } catch (e: Exception) {
        }
    }

    data class Endpoint(val wsUrl: String, val token: String)

    companion object {
        /** Сколько хранить неподтверждённый результат для переотправки. */
        const val RESEND_WINDOW_MS = 900_000L
    }
}
