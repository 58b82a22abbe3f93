/*
 * Serves the peer-facing gateway endpoints under /api/gw/. handle() routes each request by method
 * and path, authenticates callers through GatewayAuth, and turns operation requests into work on
 * the shared OpQueue. Each accepted op becomes a Job with a random hex id, kept in an in-memory
 * map with its queue ticket. The reply either waits for that ticket or returns 202 with the id,
 * which the peer then polls through job/{id}. Jobs and recently seen peers are pruned lazily,
 * using the injected clock, whenever ops are submitted, jobs are polled or peer counts are read.
 */
package com.brirenix.android.gateway

import com.brirenix.android.cloud.CommandExecutor
import com.brirenix.android.controller.ControllerBridge
import com.brirenix.android.controller.JsonValues
import com.brirenix.android.core.Json
import com.brirenix.android.local.ApiResponse
import com.brirenix.android.local.LocalHttpServer
import com.brirenix.android.local.PinCheck
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Шлюз: обрабатывает `/api/gw/...` и отвечает на обнаружение.
 *
 * Команды ставятся в общую [OpQueue] с приоритетом [OpPriority.PEER]. Короткая операция
 * дожидается результата и приходит ответом сразу; длинная отдаётся как `job_id`, по которому
 * пир опрашивает `GET /api/gw/job/{id}`.
 *
 * Отложенное действие из результата операции запускается через [runLater] с задержкой [afterDelayMs].
 */
class Gateway(
    private val backend: GatewayBackend,
    val auth: GatewayAuth,
    val queue: OpQueue,
    val port: Int = LocalHttpServer.PORT,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Сколько ждать короткую операцию, прежде чем отдать `job_id`. */
    private val syncWaitMs: Long = 90_000,
    internal val jobTtlMs: Long = 60 * 60_000L,
    /** Задержка до запуска отложенного действия из результата операции. */
    private val afterDelayMs: Long = 1_500,
    private val log: (String, String) -> Unit = { _, _ -> },
    private val runLater: (Long, () -> Unit) -> Unit = { delay, block ->
        Thread({
            // An interrupted sleep is swallowed, so the block still runs early instead of being
            // dropped; runCatching discards anything the block throws, so the daemon thread just
            // ends.
            try { Thread.sleep(delay) } catch (_: Throwable) {}
            runCatching(block)
        }, "gw-after").apply { isDaemon = true }.start()
    },
) {

    // Polled jobs by id. Entries leave only through cleanup(), either by TTL or by the MAX_JOBS
    // cap.
    private val jobs = ConcurrentHashMap<String, Job>()
    private val random = SecureRandom()
    // Set in op() only after every validation passes, so rejected requests never count a peer as
    // served.
    private val recentPeers = ConcurrentHashMap<String, Long>()   // id -> last_ops_at

    // Any backend exception becomes an empty list, which op() reports as 503 no_controller.
    fun controllers(): List<GwController> = try { backend.controllers() } catch (_: Exception) { emptyList() }

    fun info(): Map<String, Any?> = linkedMapOf(
        "device_id" to backend.deviceId(),
        "platform" to PLATFORM,
        "port" to port,
        "controllers" to controllers().map { it.toMap() },
    )

    // Counts peers with an accepted op within PEER_ACTIVE_MS and deletes older entries as a side
    // effect. Example: at clock 1,000,000, since is 400,000, so a peer last seen at 399,999 is
    // removed.
    fun peersServed(): Int {
        val since = clock() - PEER_ACTIVE_MS
        recentPeers.entries.removeAll { it.value < since }
        return recentPeers.size
    }

    fun statusField(): Map<String, Any?> = linkedMapOf(
        "port" to port,
        "controllers" to controllers().map { it.toMap() },
        "peers_served" to peersServed(),
        "queue" to queue.size(),
    )

    fun helloField(): Map<String, Any?> = linkedMapOf(
        "port" to port,
        "secret" to auth.secretText(),
    )

    // Unlike info(), controllers are listed only by serial number.
    fun discoveryReply(): String = Json.encode(
        linkedMapOf(
            "device_id" to backend.deviceId(),
            "platform" to PLATFORM,
            "port" to port,
            "controllers" to controllers().map { it.sn },
        )
    )

    // ── маршрутизация ──────────────────────────────────────────────────────

    /** null — путь не относится к шлюзу; иначе готовый ответ. */
    fun handle(method: String, path: String, body: String?, headers: Map<String, String>, ip: String): ApiResponse? {
        // null lets the caller fall through to its other routes.
        if (!path.startsWith(PREFIX)) return null
        val m = method.uppercase()
        // trimEnd makes "info/" match "info"; for "job/abc" the id after "job/" is kept intact.
        val route = path.removePrefix(PREFIX).trimEnd('/')
        return try {
            when {
                route == "info" -> if (m != "GET" && m != "HEAD") err(405, "method_not_allowed", "Use GET") else ok(info())
                route == "peers" -> if (m != "GET" && m != "HEAD") err(405, "method_not_allowed", "Use GET")
                    else ok(linkedMapOf("ok" to true, "peers" to auth.peersPublic()))
                route == "op" -> if (m == "POST") op(body, headers, ip) else err(405, "method_not_allowed", "Use POST")
                route.startsWith("job/") -> if (m != "GET" && m != "HEAD") err(405, "method_not_allowed", "Use GET")
                    else job(route.removePrefix("job/"), headers, ip)
                // pair_pin skips authenticate(): the PIN in the body is the credential.
                route == "pair_pin" -> if (m == "POST") pairPin(body, ip) else err(405, "method_not_allowed", "Use POST")
                route == "revoke" -> if (m == "POST") revoke(body, headers) else err(405, "method_not_allowed", "Use POST")
                else -> err(404, "not_found", "Unknown endpoint: $path")
            }
        } catch (e: Exception) {
            // Any exception escaping a handler becomes a 500 carrying the exception's class name
            // and message.
            err(500, "internal", "${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
    }

    // Blank or missing body yields an empty map (later failing as "op missing"), while malformed
    // JSON or a non-object yields null, which callers turn into 400 bad_json.
    private fun parse(body: String?): Map<String, Any?>? = try {
        if (body.isNullOrBlank()) emptyMap()
        else JsonValues.parse(body) as? Map<String, Any?>
    } catch (_: Exception) { null }

    // Header lookup uses the lowercase key "authorization", so the headers map must use lowercase
    // names.
    private fun authenticate(headers: Map<String, String>, ip: String): AuthResult =
        auth.authenticate(headers["authorization"], ip, backend.deviceId(), controllers().map { it.sn }, backend.deviceAliases())

    // Checks run in a fixed order: auth, JSON, op, controller presence, sn, token binding, op
    // support, confirm. Only after all of them pass is the peer recorded and the op queued.
    private fun op(body: String?, headers: Map<String, String>, ip: String): ApiResponse {
        val ar = authenticate(headers, ip)
        val peer = when (ar) {
            is AuthResult.Denied -> return err(ar.status, ar.code, ar.message)
            is AuthResult.Ok -> ar.principal
        }
        val p = parse(body) ?: return err(400, "bad_json", "Тело запроса должно быть JSON-объектом")
        val op = p["op"]?.toString()?.trim().orEmpty()
        val args = JsonValues.map(p["args"])
        if (op.isEmpty()) return err(400, "bad_request", "Нужно поле op")
        val controllers = controllers()
        if (controllers.isEmpty()) return err(503, "no_controller", "контроллер NovaStar Taurus не найден на этом устройстве")

        // sn is taken from the body first, then from the token's bound sn, then from the sole
        // controller. With no body sn, an unbound token and two controllers, the result is 400.
        val sn = p["sn"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: peer.sn ?: controllers.singleOrNull()?.sn
            ?: return err(400, "bad_request", "Нужно поле sn")
        if (controllers.none { it.sn == sn })
            return err(404, "unknown_sn", "Контроллер $sn не подключён к этому устройству")
        // A token bound to one controller cannot target another, even if sn is given explicitly.
        if (peer.sn != null && peer.sn != sn)
            return err(403, "wrong_sn", "Токен выдан для контроллера ${peer.sn}")
        // The op must be both listed in OPS and accepted by the backend. Any
        // CommandExecutor.UNAVAILABLE text for it is appended to the message.
        if (op !in OPS || !backend.supports(op))
            return err(400, "unsupported_op",
                "Операция $op не поддерживается этим устройством" +
                    (CommandExecutor.UNAVAILABLE[op]?.removePrefix("unsupported command") ?: ""))
        // Only boolean true passes; a string "true" is rejected.
        if (op in WRITE_OPS && args["confirm"] != true)
            return err(400, "confirm_required", "нужно подтверждение: confirm: true")

        recentPeers[peer.id] = clock()

        // The peer id is prefixed so identical request ids from different peers stay distinct. A
        // top-level request_id wins over one in args.
        val requestId = (p["request_id"] ?: args["request_id"])?.toString()?.takeIf { it.isNotBlank() }
            ?.let { "gw:${peer.id}:$it" }
        val job = submit(op, args, requestId, peer)
        // LONG_OPS and async=true return 202 without waiting. Other ops wait up to syncWaitMs (90
        // s by default) and also fall back to 202 on timeout. The job stays in jobs either way, so
        // it can be polled.
        if (op in LONG_OPS || args["async"] == true || !job.ticket.await(syncWaitMs)) return accepted(job)
        return ok(resultMap(job, withJob = false))
    }

    private fun submit(op: String, args: Map<String, Any?>, requestId: String?, peer: Principal): Job {
        // Cleanup runs before the insert, so expired and excess jobs are dropped first.
        cleanup()
        val id = newId()
        log("info", "шлюз: ${peer.name} -> $op")
        val ticket: OpQueue.Ticket<GwOutcome> = queue.submit(OpPriority.PEER, "gw:$op") {
            // A backend exception becomes a failed outcome, so the ticket still completes with a
            // result, e.g. "op: message".
            val outcome = try {
                backend.execute(op, args, requestId)
            } catch (e: Exception) {
                GwOutcome(false, "$op: ${e.message ?: e.javaClass.simpleName}")
            }
            // Scheduled inside the queued task, so the action starts afterDelayMs after the op
            // finishes and runs outside the queue.
            outcome.after?.let { runLater(afterDelayMs, it) }
            outcome
        }
        // created drives both TTL expiry and eviction order in cleanup().
        val job = Job(id, op, peer.id, clock(), ticket)
        jobs[id] = job
        return job
    }

    private fun job(id: String, headers: Map<String, String>, ip: String): ApiResponse {
        val ar = authenticate(headers, ip)
        val peer = when (ar) {
            is AuthResult.Denied -> return err(ar.status, ar.code, ar.message)
            is AuthResult.Ok -> ar.principal
        }
        cleanup()
        // A job owned by another peer answers 404 exactly like a missing one.
        val job = jobs[id]?.takeIf { it.owner == peer.id } ?: return err(404, "not_found", "Задание $id не найдено")
        return ok(resultMap(job, withJob = true))
    }

    private fun accepted(j: Job) = ApiResponse(
        202,
        Json.encode(linkedMapOf("ok" to true, "job_id" to j.id, "state" to j.ticket.state, "op" to j.op)),
    )

    // withJob adds id, op and state for polling replies; the synchronous reply in op() omits them.
    private fun resultMap(j: Job, withJob: Boolean): Map<String, Any?> {
        val ticket = j.ticket
        val m = LinkedHashMap<String, Any?>()
        if (withJob) {
            m["job_id"] = j.id
            m["op"] = j.op
            m["state"] = ticket.state
        }
        when {
            // Cancellation is tested before isDone, so a cancelled ticket always reports
            // "cancelled" rather than a result.
            ticket.state == OpQueue.STATE_CANCELLED -> {
                m["ok"] = false; m["message"] = "операция отменена"; m["data"] = null
            }
            !ticket.isDone -> {
                // ok is null while the job is pending, distinguishing it from success or failure.
                m["ok"] = null; m["message"] = if (ticket.state == OpQueue.STATE_RUNNING) "выполняется" else "в очереди"; m["data"] = null
            }
            else -> {
                // With no result, the ticket's error message is used; with neither, a generic
                // "error" message.
                val out = ticket.result ?: GwOutcome(false, ticket.error?.message ?: "ошибка")
                m["ok"] = out.ok; m["message"] = out.message; m["data"] = out.data
            }
        }
        return m
    }

    private fun pairPin(body: String?, ip: String): ApiResponse {
        val p = parse(body) ?: return err(400, "bad_json", "Тело запроса должно быть JSON-объектом")
        return when (val out = auth.pairWithPin(p["pin"]?.toString(), p["caller"]?.toString(), ip)) {
            is GatewayAuth.PairOutcome.Denied -> err(out.status, out.code, out.message)
            is GatewayAuth.PairOutcome.Ok -> {
                log("info", "шлюз: сопряжено по PIN устройство «${out.peer.caller}» (${out.peer.ip})")
                ok(linkedMapOf(
                    "ok" to true,
                    "token" to out.token,
                    "token_id" to out.peer.id,
                    "device_id" to backend.deviceId(),
                    "controllers" to controllers().map { it.toMap() },
                ))
            }
        }
    }

    private fun revoke(body: String?, headers: Map<String, String>): ApiResponse {
        val p = parse(body) ?: return err(400, "bad_json", "Тело запроса должно быть JSON-объектом")
        // A PIN in the body takes precedence over the x-local-pin header, and it is checked before
        // id or all are validated.
        val pin = p["pin"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: headers["x-local-pin"]
        when (val check = auth.checkPin(pin)) {
            is PinCheck.Ok -> Unit
            PinCheck.Missing -> return err(401, "pin_required", "Введите PIN с экрана устройства")
            is PinCheck.Wrong -> return err(401, "wrong_pin", "Неверный PIN (осталось попыток: ${check.attemptsLeft})")
            is PinCheck.Locked -> return err(429, "pin_locked", "Слишком много неверных PIN, подождите ${check.retryAfterSec} с")
        }
        // all must be boolean true and overrides id; revoke(null) means every peer.
        val all = p["all"] == true
        val id = p["id"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        if (!all && id == null) return err(400, "bad_request", "Нужно id или all: true")
        val n = auth.revoke(if (all) null else id)
        log("info", "шлюз: отозван доступ ($n)")
        return ok(linkedMapOf("ok" to true, "revoked" to n, "peers" to auth.peersPublic()))
    }

    // ── вспомогательное ────────────────────────────────────────────────────

    private fun cleanup() {
        val now = clock()
        // Only finished jobs expire. Example: with the one-hour TTL, a done job created at t=0 is
        // removed by the first cleanup after t=3,600,000; queued or running jobs stay regardless
        // of age.
        jobs.entries.removeAll { it.value.ticket.isDone && now - it.value.created > jobTtlMs }
        // Only finished jobs are evicted, oldest first, so the map can stay above MAX_JOBS.
        // Example: 105 jobs with 3 done removes just those 3.
        if (jobs.size > MAX_JOBS) {
            jobs.values.filter { it.ticket.isDone }.sortedBy { it.created }
                .take(jobs.size - MAX_JOBS).forEach { jobs.remove(it.id) }
        }
    }

    private fun newId(): String {
        val b = ByteArray(9); random.nextBytes(b)
        // 9 random bytes give 18 lowercase hex characters; masking with 0xFF keeps negative bytes
        // from formatting with a sign.
        return b.joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xFF) }
    }

    private fun ok(map: Map<String, Any?>) = ApiResponse(200, Json.encode(map))

    private fun err(status: Int, code: String, message: String) =
        ApiResponse(status, Json.encode(linkedMapOf("ok" to false, "error" to code, "message" to message)))

    // owner is the peer id that submitted the job; job() compares it to restrict polling to that
    // peer.
    class Job(val id: String, val op: String, val owner: String, val created: Long, val ticket: OpQueue.Ticket<GwOutcome>)

    companion object {
        const val PREFIX = "/api/gw/"
        const val DISCOVERY_PORT = 8782
        const val DISCOVERY_QUERY = "LEDGW?"
        const val PLATFORM = "android"
        private const val PEER_ACTIVE_MS = 10 * 60_000L
        private const val MAX_JOBS = 100

        // Reboot ops belong to both OPS and WRITE_OPS, so they always require confirm.
        val REBOOT_OPS: Set<String> = setOf("controller_reboot", "reboot_device")
        /** Операции шлюза: команды [ControllerBridge] и перезагрузки. */
        val OPS: Set<String> = ControllerBridge.COMMANDS + REBOOT_OPS

        /** Операции, меняющие состояние контроллера — требуют confirm. */
        val WRITE_OPS: Set<String> = setOf(
            "controller_set_brightness", "controller_write_topology",
            "controller_apply_rcfg", "controller_update_card_firmware",
        ) + REBOOT_OPS

        /** Операции, гарантированно отдаваемые как job_id. */
        val LONG_OPS: Set<String> = setOf(
            "controller_read_card_config", "controller_apply_rcfg", "controller_update_card_firmware",
        )
    }
}
