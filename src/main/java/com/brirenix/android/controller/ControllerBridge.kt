package com.brirenix.android.controller

import com.brirenix.android.cloud.ControllerPollConfig
import com.brirenix.android.cloud.PreparedReboot
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONException

/**
 * Мост команд к контроллеру: каждая операция — найти контроллер ([ControllerConnector.detect]),
 * открыть сессию с паролем из [settings], выполнить команду, закрыть сессию. Операции идут по
 * одной: вторая, пока идёт первая, получает [ControllerTexts.BUSY_OPERATION].
 *
 * Аргументы команд ([COMMANDS]):
 * - `controller_read`: `what` — all (по умолчанию), brightness, screen, cards или versions;
 * - `controller_set_brightness`: `value` 0..100;
 * - `controller_write_topology`: `topology` — готовое тело `{screenAttributes: …}` либо схема
 *   редактора `{cards: [CardPlace.toMap()…]}`;
 * - `controller_read_card_config`: `targets`, `upload_url` (адрес загрузки в облако, если задан);
 * - `controller_apply_rcfg`, `controller_update_card_firmware`: файл из облака `media_id`,
 *   `sha256`, `url`, `size`; `targets`.
 *
 * `targets` — список `{port ≥ 1, index ≥ 0}` или null (все карты). Записывающие команды требуют
 * `confirm: true`. Порты в результатах — в wire-нумерации ([toWirePort]).
 */
class ControllerBridge(
    private val connector: ControllerConnector,
    private val settings: ControllerSettings,
    private val rebootRequest: TaurusRebootRequest? = TaurusRebootTerminal(),
    private val fetcher: CardFileFetcher? = null,
    private val uploader: CardFileUploader? = null,
    private val logSink: (String, String) -> Unit = { _, _ -> },
    private val ftpPort: Int = TaurusFtp.PORT,
    /** Каталог для файлов, скачанных для карт. */
    private val workDir: File = File(System.getProperty("java.io.tmpdir") ?: "."),
    private val clock: () -> Long = CurrentTimeMillis,
    sleep: (Long) -> Unit = SleepMillis,
    private val pollConfig: () -> ControllerPollConfig = DefaultPollConfig,
    private val deferPoll: () -> Boolean = DeferPollOff,
) {
    internal val cardOps = CardOperations(::log, sleep, clock)

    /** Размеры карт из регистров по (port, index); сбрасывается после записи в карты. */
    internal val sizeCache = ConcurrentHashMap<Pair<Int, Int>, DetectedCard>()

    private val done = DoneCardCommands()
    private val lock = ReentrantLock()
    @Volatile private var player: PlayerInfo? = null
    @Volatile private var detectedAt: Long? = null
    @Volatile private var polledAt: Long? = null

    fun log(level: String, msg: String) = logSink(level, msg)

    /** (sn, модель) найденного контроллера или null; поиск повторяется не чаще раза в минуту. */
    fun identity(): Pair<String, String>? {
        val at = detectedAt
        if (at == null || clock() - at >= DETECT_TTL_MS) detect()
        return player?.let { it.sn to it.product }
    }

    fun handles(op: String): Boolean = op in COMMANDS

    val canReboot: Boolean get() = rebootRequest != null && identity() != null

    /** Подготовка перезагрузки: вход на контроллер сейчас, сама перезагрузка — в `fire`. */
    fun prepareReboot(): PreparedReboot {
        val request = rebootRequest ?: return PreparedReboot(ControllerTexts.UNSUPPORTED)
        if (lock.isLocked) return PreparedReboot(ControllerTexts.BUSY_OPERATION)
        val info = detect() ?: return PreparedReboot(ControllerTexts.NOT_FOUND)
        val fire = try {
            request.prepare(info, settings.getPassword())
        } catch (e: TaurusException) {
            return PreparedReboot(e.message ?: e.javaClass.simpleName)
        }
        return PreparedReboot(null, info.sn, RebootRun(fire, this, info))
    }

    /**
     * Выполняет команду [op]. Повтор карт-записи с тем же [requestId] отдаёт прежний итог, если
     * запись начиналась. Сбой протокола — итог с ok = false и его текстом.
     */
    fun execute(op: String, args: Map<String, Any?>, requestId: String?): ControllerOutcome {
        if (op !in COMMANDS) return ControllerOutcome(false, ControllerTexts.UNSUPPORTED)
        if (op in WRITE_COMMANDS && args["confirm"] != true) return ControllerOutcome(false, ControllerTexts.CONFIRM_REQUIRED)
        if (op == "controller_read" && !pollConfig().poll) return ControllerOutcome(false, ControllerTexts.POLL_OFF)
        val key = requestId?.takeIf { op in CARD_WRITES }
        key?.let { k -> synchronized(done) { done[k] }?.let { return it } }
        if (!lock.tryLock()) return ControllerOutcome(false, ControllerTexts.BUSY_OPERATION)
        val outcome = try {
            runOp(op, args)
        } catch (e: TaurusException) {
            ControllerOutcome(false, e.message ?: e.javaClass.simpleName)
        } finally {
            lock.unlock()
        }
        if (key != null && outcome.data?.get("not_started") != true) synchronized(done) { done[key] = outcome }
        return outcome
    }

    /** Периодический опрос: состояние, если опрос включён, не отложен и прошёл интервал; иначе null. */
    fun poll(): Map<String, Any?>? {
        val cfg = pollConfig()
        val at = polledAt
        if (!cfg.poll || deferPoll() || (at != null && clock() - at < cfg.intervalMs) || !lock.tryLock()) return null
        try {
            polledAt = clock()
            return session { s -> collect(s) }
        } finally {
            lock.unlock()
        }
    }

    private fun runOp(op: String, args: Map<String, Any?>): ControllerOutcome = when (op) {
        "controller_read_card_config" -> {
            val targets = CardFiles.targetsFromCloud(args["targets"])
            session { s -> readCardConfig(s, targets, args["upload_url"] as? String) }
        }
        in CARD_WRITES -> cardRun(op, args)
        else -> {
            val value = JsonValues.intOrNull(args["value"])
            if (op == "controller_set_brightness" && value == null) {
                ControllerOutcome(false, "нужна яркость: value 0..100")
            } else {
                session { s -> ExecuteInnerRun(op, this, args["what"]?.toString() ?: "all", value, s.info, args)(s) }
            }
        }
    }

    private fun detect(): PlayerInfo? {
        val info = try { connector.detect() } catch (_: SocketException) { null }
        player = info
        detectedAt = clock()
        return info
    }

    private fun <T> session(body: (ControllerSession) -> T): T {
        val info = detect() ?: throw TaurusException(ControllerTexts.NOT_FOUND)
        val s = connector.open(info, settings.getPassword())
        try {
            return body(s)
        } finally {
            s.close()
        }
    }

    /** Запись в карты; сбой до открытия сессии (файл, цели, вход) — с `not_started`. */
    private fun cardRun(op: String, args: Map<String, Any?>): ControllerOutcome {
        val opened = AtomicBoolean()
        return try {
            val targets = CardFiles.targetsFromCloud(args["targets"])
            session(ExecuteCardRun(opened, op, this, ftpPort, fetch(args), targets))
        } catch (e: TaurusException) {
            ControllerOutcome(false, e.message ?: e.javaClass.simpleName, if (opened.get()) null else linkedMapOf("not_started" to true))
        }
    }

    private fun fetch(args: Map<String, Any?>): ByteArray {
        val f = fetcher ?: throw CardOpException("нет источника файлов: облако не подключено")
        val mediaId = JsonValues.intOrNull(args["media_id"])?.toLong() ?: throw CardOpException("нужен media_id файла")
        val sha256 = args["sha256"] as? String ?: throw CardOpException("нужен sha256 файла")
        val dest = File.createTempFile("card", ".bin", workDir.apply { mkdirs() })
        try {
            f.fetch(mediaId, args["url"] as? String, sha256, (args["size"] as? Number)?.toLong(), dest)
                ?.let { throw CardOpException(it) }
            return dest.readBytes()
        } finally {
            dest.delete()
        }
    }

    private fun readCardConfig(s: ControllerSession, targets: List<Pair<Int, Int>>?, uploadUrl: String?): ControllerOutcome {
        val result = CardReadback.readConfigs(
            cardOps.readCards(s), targets, s.info.sn, clock(), SessionRegisters(s), ::log,
            CardBackupFn(s, CardBackupSession(s, s.info.address, ftpPort, ::log)),
        )
        val rows = result.rows.map { row ->
            val r = LinkedHashMap(row)
            val data = result.files[fromWirePort(JsonValues.int(row["port"])) to JsonValues.int(row["index"])]
            if (data != null && uploader != null) {
                try {
                    r["media_id"] = uploader.upload(data, mapOf("X-File-Name" to row["name"].toString()), uploadUrl)["media_id"]
                } catch (e: Exception) {
                    if (e !is IOException && e !is JSONException) throw e
                    r["ok"] = false
                    r["error"] = "загрузка в облако: ${e.message ?: e.javaClass.simpleName}"
                }
            }
            r
        }
        val ok = rows.count { it["ok"] == true }
        return ControllerOutcome(ok == rows.size, "конфигурация прочитана: $ok из ${rows.size} карт(ы)", linkedMapOf("cards" to rows))
    }

    /** Состояние контроллера: яркость, размер экрана, карты с размерами. */
    internal fun collect(s: ControllerSession): Map<String, Any?> {
        val size = TaurusClient.ledScreenSize(JsonValues.map(s.request(27, 1, 5)))
        return linkedMapOf(
            "sn" to s.info.sn,
            "model" to s.info.product,
            "brightness" to brightness(s),
            "screen" to size?.let { linkedMapOf("width" to it.first, "height" to it.second) },
            "cards" to cards(s),
        )
    }

    internal fun read(s: ControllerSession, what: String): ControllerOutcome {
        val data: Map<String, Any?> = when (what) {
            "all" -> collect(s)
            "brightness" -> linkedMapOf("brightness" to brightness(s))
            "screen" -> linkedMapOf("screen" to s.request(27, 1, 5))
            "cards" -> linkedMapOf("cards" to cards(s))
            "versions" -> linkedMapOf("cards" to CardReadback.readInfo(s, cardOps.readCards(s), null))
            else -> return ControllerOutcome(false, "controller_read: неизвестное what=$what (all, brightness, screen, cards, versions)")
        }
        return ControllerOutcome(true, "состояние контроллера прочитано", data)
    }

    internal fun setBrightness(s: ControllerSession, value: Int): ControllerOutcome {
        if (value !in 0..100) return ControllerOutcome(false, "яркость 0..100")
        s.request(24, 1, 4, TaurusClient.setBrightnessBody(value, false))
        return ControllerOutcome(true, "яркость контроллера $value%", linkedMapOf("brightness" to brightness(s)))
    }

    /** Запись схемы экрана (27/1/4); та же схема не переписывается, записанная перечитывается. */
    internal fun writeTopology(s: ControllerSession, player: PlayerInfo, topo: Map<String, Any?>): ControllerOutcome {
        val base = JsonValues.map(s.request(27, 1, 5))
        val capacity = TaurusTopology.capacityFor(player.product)
        var warnings = emptyList<String>()
        val body = if (topo.containsKey("screenAttributes")) {
            TaurusTopology.checkConfigBody(topo)
            topo
        } else {
            val cards = JsonValues.list(topo["cards"]).map { CardPlace.fromMap(JsonValues.map(it)) }
            val area = JsonValues.list(base["screenAttributes"]).firstOrNull()?.let { JsonValues.map(it) }
            TaurusTopology.buildScreenConfig(cards, area, capacity).also {
                warnings = TaurusTopology.validate(cards, capacity, null, player.product).map { i -> i.text }
            }
        }
        if (TaurusTopology.sameLayout(body, base)) {
            return ControllerOutcome(true, "эта схема экрана уже записана", linkedMapOf("changed" to false, "warnings" to warnings))
        }
        s.request(27, 1, 4, body)
        if (!TaurusTopology.sameLayout(body, s.request(27, 1, 5))) {
            return ControllerOutcome(false, "контроллер не сохранил схему экрана")
        }
        return ControllerOutcome(true, "схема экрана записана", linkedMapOf("changed" to true, "warnings" to warnings))
    }

    private fun brightness(s: ControllerSession): Double? =
        JsonValues.doubleOrNull(JsonValues.map(s.request(24, 1, 5))["ratio"])

    /** Карты из схемы и опроса; размеры из регистров для карт, которых ещё нет в [sizeCache]. */
    private fun cards(s: ControllerSession): List<Map<String, Any?>> {
        val cards = cardOps.readCards(s)
        val missing = cards.filter { it.online && !sizeCache.containsKey(it.port to it.index) }.map { DetectedCard(it.port, it.index) }
        if (missing.isNotEmpty()) s.registers()?.let { regs ->
            TaurusTopology.readCardSizes(missing, regs).filter { it.width != null }.forEach { sizeCache[it.port to it.index] = it }
        }
        return cards.map { c ->
            val size = sizeCache[c.port to c.index]
            linkedMapOf(
                "port" to toWirePort(c.port), "index" to c.index, "online" to c.online,
                "model" to c.model.ifEmpty { null }, "fpga" to c.fpga, "mcu" to c.mcu,
                "width" to size?.width, "height" to size?.height,
                "module_width" to size?.moduleWidth, "module_height" to size?.moduleHeight,
            )
        }
    }

    companion object {
        /** Собственные команды моста; перезагрузки шлюз добавляет сам. */
        val COMMANDS: Set<String> = setOf(
            "controller_read", "controller_set_brightness", "controller_write_topology",
            "controller_read_card_config", "controller_apply_rcfg", "controller_update_card_firmware",
        )
        private val WRITE_COMMANDS = setOf(
            "controller_set_brightness", "controller_write_topology",
            "controller_apply_rcfg", "controller_update_card_firmware",
        )
        private val CARD_WRITES = setOf("controller_apply_rcfg", "controller_update_card_firmware")
        private const val DETECT_TTL_MS = 60_000L

        /** Порт 0-based → wire (с 1). */
        fun toWirePort(port: Int): Int = port + 1

        /** Порт wire (с 1) → 0-based. */
        fun fromWirePort(port: Int): Int = port - 1
    }
}
