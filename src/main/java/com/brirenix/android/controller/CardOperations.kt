/*
 * Uploads a configuration file or a firmware archive to the controller and loads it onto the
 * selected receiving cards. Each public operation follows the same path: readCards, then
 * selectTargets, then a check of the file against every selected card before anything is written.
 * After that the file is uploaded once over FTP, and the cards are handled one at a time, each
 * waiting for its final state by polling. After the first failure, the remaining cards are only
 * reported as skipped. At the end, markOnlineAfter re-reads the cards to add the state after
 * writing. The sleep and clock functions are passed in, so the polling loops run against them
 * rather than against real time.
 */
package com.brirenix.android.controller

/**
 * Загрузка конфигурации и прошивки на приёмные карты выходов контроллера.
 *
 * Общая схема: файл заливается по FTP в папку [REMOTE_DIR], затем на каждую выбранную
 * карту уходит команда `0x2E 02` (конфигурация) или `0x2E 01` (прошивка) с путём файла
 * на устройстве.
 *
 * Пользовательская нумерация «выход N №M» начинается с 1; в результатах порт
 * отдаётся в wire-нумерации (см. [ControllerBridge.toWirePort]).
 */
class CardOperations(
    private val log: (level: String, message: String) -> Unit,
    /** Паузы и часы — параметрами, чтобы опрос можно было не ждать в реальном времени. */
    private val sleep: (Long) -> Unit = Thread::sleep,
    private val clock: () -> Long = System::currentTimeMillis,
    private val pollIntervalMs: Long = 1_000,
    private val settleMs: Long = 5_000,
    private val rcfgCardTimeoutMs: Long = 300_000,
    private val firmwareTimeoutMs: Long = 300_000,
) {
    /**
     * STATUS_TEXT labels only states 0 to 3; any other state appears as its raw number, or null,
     * in the timeout message of waitRcfg.
     */
    companion object {
        /** Папка, куда заливаются файлы конфигурации и прошивки. */
        const val REMOTE_DIR = "/sdcard/brirenix"

        /** Подписи состояний из опроса 0x2E 06. */
        val STATUS_TEXT = mapOf(
            0 to "подготовка",
            1 to "готово",
            2 to "выполняется",
            3 to "ошибка",
        )
    }

    /** Приёмная карта: выход, позиция на выходе, связь, модель и версии. */
    data class Card(
        val port: Int,
        val index: Int,
        val online: Boolean,
        val model: String,
        val fpga: String?,
        val mcu: String?,
    )

    /**
     * Карты из схемы контроллера (0x21 07) с учётом реально найденных карт (0x21 08);
     * ошибка второго запроса передаётся в разбор топологии.
     */
    fun readCards(s: TaurusRequester): List<Card> {
        /**
         * The layout reply becomes the body of the 0x21 08 request, so the found-cards query
         * depends on this first reply.
         */
        val dev = JsonValues.map(s.request(0x21, 0x07, 5))
        var realError: String? = null
        val real = try {
            s.request(0x21, 0x08, 5, dev)
        } catch (e: TaurusStatusException) {
            realError = e.message
            null
        }
        /**
         * A card counts as online only when the value is exactly Boolean true; a missing model
         * becomes an empty string, while fpga and mcu stay null.
         */
        return TaurusTopology.cardsFrom(dev, real, realError).map { c ->
            Card(
                port = JsonValues.int(c["port"]),
                index = JsonValues.int(c["index"]),
                online = c["online"] == true,
                model = c["model"]?.toString() ?: "",
                fpga = c["fpga"]?.toString(),
                mcu = c["mcu"]?.toString(),
            )
        }
    }

    /**
     * Both numbers are shifted to start at 1, so port 0, index 2 is shown as "выход 1 №3".
     */
    private fun label(c: Card) = "выход ${c.port + 1} №${c.index + 1}"

    /**
     * Цели {(port, index)} → те же объекты Card; без списка — все карты по порту и позиции.
     * Несоответствие или карта без связи — CardOpException до первой записи.
     */
    fun selectTargets(targets: List<Pair<Int, Int>>?, cards: List<Card>): List<Card> {
        // If the layout held two cards with the same (port, index), associateBy keeps the last
        // one.
        val byKey = cards.associateBy { it.port to it.index }
        val sel = if (targets == null) {
            // With no target list, every card is selected in ascending order of port, then index.
            cards.sortedWith(compareBy({ it.port }, { it.index }))
        } else {
            // An empty list is rejected here, while null means all cards.
            if (targets.isEmpty()) throw CardOpException("список карт пуст")
            // Repeated pairs are dropped and the caller's order is kept, so [(1,0),(0,0),(1,0)]
            // gives cards (1,0) and then (0,0), unsorted.
            targets.distinct().map { key ->
                byKey[key] ?: throw CardOpException(
                    "карты выход ${key.first + 1} №${key.second + 1} нет в схеме контроллера",
                )
            }
        }
        // This is reachable only with a null target list on a layout with no cards.
        if (sel.isEmpty()) throw CardOpException("в схеме контроллера нет приёмных карт")
        // The selection is all-or-nothing: a single offline card rejects the whole request before
        // any upload.
        val offline = sel.filter { !it.online }
        if (offline.isNotEmpty()) {
            throw CardOpException(
                "нет связи с картами: " + offline.joinToString(", ") { label(it) } +
                    " — ничего не записано",
            )
        }
        return sel
    }

    // ---------- Заливка по FTP ----------

    /**
     * Заливает bytes по FTP с паролем, выданным контроллером (0x12 01), и логирует
     * прогресс шагами по 25%. Возвращает путь, под которым файл увидит контроллер.
     */
    private fun upload(
        s: TaurusRequester,
        host: String,
        ftpPort: Int,
        remote: String,
        bytes: ByteArray,
    ): String {
        // A missing or non-string password yields null, and then the same error as an empty one.
        val pwd = JsonValues.map(s.request(0x12, 0x01, 5))["password"] as? String
        if (pwd.isNullOrEmpty()) throw CardOpException("контроллер не выдал пароль FTP")
        val marks = HashSet<Int>()
        TaurusFtp.upload(host, pwd, remote, bytes, ftpPort) { sent, total ->
            val pct = (if (total > 0) (sent * 100 / total).toInt() else 100) / 25 * 25
            // The set stores the steps already logged, so each 25% step is logged at most once,
            // even when the callback fires many times within one step.
            if (marks.add(pct)) {
                log("info", "загрузка на контроллер: $pct%")
            }
        }
        // The return value is the device-side path of the file, not the remote FTP name, and it is
        // what the card commands receive.
        return TaurusFtp.devicePath(remote)
    }

    // ---------- Конфигурация ----------

    private fun cardResult(c: Card, ok: Boolean, error: String?, extra: Map<String, Any?> = emptyMap()) =
        linkedMapOf<String, Any?>(
            "port" to ControllerBridge.toWirePort(c.port),
            "index" to c.index,
            "ok" to ok,
            "error" to error,
            // пустую модель отдаём как null
            "model" to c.model.ifEmpty { null },
        ).apply { putAll(extra) }

    /**
     * Skipped cards are reported as failed with skipped = true, and they lower the okCount of the
     * final message.
     */
    private fun skipped(c: Card) = cardResult(
        c, false, "пропущено после ошибки на предыдущей карте", mapOf("skipped" to true),
    )

    /**
     * Заливает конфигурацию и загружает ею выбранные карты по очереди. Имя файла
     * строится из SHA256 его содержимого. После ошибки остальные карты пропускаются.
     */
    fun applyRcfg(
        s: TaurusRequester,
        host: String,
        ftpPort: Int,
        data: ByteArray,
        targets: List<Pair<Int, Int>>?,
    ): ControllerOutcome {
        // The file is inspected before any controller request, so an invalid file fails without
        // touching the device.
        val conf = CardFiles.inspectRcfg(data)
        val sel = selectTargets(targets, readCards(s))
        // Сверка модели файла с картами — до первой записи.
        for (c in sel) {
            val models = conf.boardNames
            // Files with no board names skip the model check entirely; otherwise any conflict
            // aborts the operation before the upload.
            if (models.isNotEmpty() && CardFiles.modelConflict(models, c.model)) {
                throw CardOpException(
                    "файл для карты ${models.joinToString(", ")}, а на ${label(c)} стоит ${c.model}" +
                        " — ничего не записано",
                )
            }
        }
        // Cards with an unknown model only produce this warning and still receive the file.
        if (conf.boardNames.isNotEmpty() && sel.any { it.model.isEmpty() }) {
            log("warn", "модель части карт не определена — сверка модели с файлом для них невозможна")
        }
        log(
            "info",
            "конфигурация ${conf.kind} (${data.size} байт, md5 ${conf.md5}) -> ${sel.size} карт(ы)",
        )
        // The name uses the first 12 characters of the SHA256 plus the file's extension, so
        // identical content always goes to the same remote path.
        val path = upload(s, host, ftpPort, "$REMOTE_DIR/rcfg_${conf.sha256.take(12)}${conf.ext}", data)
        val results = mutableListOf<MutableMap<String, Any?>>()
        var failed = false
        sel.forEachIndexed { i, c ->
            if (failed) {
                // Skipped cards also carry saved = false, so every configuration result has the
                // saved key.
                results += skipped(c).apply { put("saved", false) }
                return@forEachIndexed
            }
            log("info", "конфигурация: карта ${i + 1}/${sel.size} (${label(c)})")
            // The reply to 0x2E 02 is ignored; success and the error text come from waitRcfg, or
            // from the message, or else the class name, of any TaurusException thrown by either
            // call.
            val (ok, error) = try {
                s.request(
                    0x2E,
                    0x02,
                    4,
                    linkedMapOf(
                        "rcParamBackUpList" to listOf(
                            linkedMapOf(
                                "filePath" to path,
                                "md5" to conf.md5,
                                "portIndex" to c.port,
                                "connectedIndex" to c.index,
                            ),
                        ),
                        "requestTimes" to 1,
                        "resolvePath" to "",
                        "resolveType" to 1,
                        "solidityRequired" to true,
                    ),
                    timeoutMs = 30_000,
                )
                waitRcfg(s)
            } catch (e: TaurusException) {
                false to (e.message ?: e.javaClass.simpleName)
            }
            // For configuration, saved simply mirrors ok for each card.
            results += cardResult(c, ok, error, mapOf("saved" to ok))
            if (!ok) {
                log("error", "конфигурация: ${label(c)} — ошибка: $error")
                failed = true
            }
        }
        // online_after is written into the result maps in place; the returned map is not needed
        // here.
        markOnlineAfter(s, results)
        // The selection is never empty, so results is non-empty and the operation is ok only when
        // every card succeeded.
        val okCount = results.count { it["ok"] == true }
        return ControllerOutcome(
            ok = okCount == results.size,
            message = if (okCount == results.size)
                "конфигурация применена и сохранена в $okCount карт(ах)"
            else
                "ошибка: применено $okCount из ${results.size}",
            data = linkedMapOf(
                "cards" to results,
                "saved" to (okCount == results.size && results.isNotEmpty()),
                "path" to path,
                "file" to linkedMapOf(
                    "kind" to conf.kind,
                    "md5" to conf.md5,
                    "sha256" to conf.sha256,
                    "size" to data.size,
                    "board_names" to conf.boardNames,
                    "version" to conf.version,
                ),
            ),
        )
    }

    /** Опрос 0x2E 06 до итогового состояния карты (1 — готово, 3 — ошибка) или таймаута. */
    private fun waitRcfg(s: TaurusRequester): Pair<Boolean, String?> {
        // The start time is taken before the first sleep, so the first poll happens one
        // pollIntervalMs later.
        val t0 = clock()
        var sawPrep = false
        var last: Map<String, Any?> = emptyMap()
        while (true) {
            sleep(pollIntervalMs)
            // A status error during polling gives an empty map, so the state is null and the loop
            // keeps polling.
            last = try {
                JsonValues.map(s.request(0x2E, 0x06, 5))
            } catch (_: TaurusStatusException) {
                // ошибка опроса — не итог, опрашиваем дальше
                emptyMap()
            }
            val state = JsonValues.intOrNull(last["status"])
            if (state == 0 || state == 2) sawPrep = true
            // итог принимается только после подготовки или по истечении settleMs
            val settled = sawPrep || clock() - t0 >= settleMs
            if (state == 1 && settled) return true to null
            if (state == 3 && settled) {
                val code = last["errorCode"]
                val msg = last["errorMsg"] ?: ""
                // A missing code prints as "null". trim removes the trailing space when errorMsg
                // is absent.
                return false to "контроллер: ошибка $code $msg".trim()
            }
            // The timeout is checked after the final states, with a strict comparison, so at
            // 300000 ms one more poll still takes place.
            if (clock() - t0 > rcfgCardTimeoutMs) {
                return false to "нет завершения за ${rcfgCardTimeoutMs / 1000} с" +
                    " (последнее состояние: ${STATUS_TEXT[state] ?: state})"
            }
        }
    }

    private fun readModelId(s: TaurusRequester, c: Card): Int? {
        val reply = s.request(
            0x2E,
            0x07,
            5,
            linkedMapOf(
                "receiveCardList" to listOf(
                    linkedMapOf("portIndex" to c.port, "connectedIndex" to c.index),
                ),
            ),
        )
        // The reply may list several cards; only the entry matching both port and index is used,
        // and null is returned if none matches.
        val card = JsonValues.list(JsonValues.map(reply)["receiveCardList"])
            .map { JsonValues.map(it) }
            .firstOrNull { JsonValues.intOrNull(it["portIndex"]) == c.port && JsonValues.intOrNull(it["connectedIndex"]) == c.index }
            ?: return null
        // A modelId that is not a JSON integer gives null, which updateFirmware treats as a fatal
        // error.
        return if (JsonValues.isJsonInt(card["modelId"])) JsonValues.int(card["modelId"]) else null
    }

    // ---------- Прошивка ----------

    /**
     * Проверяет архив прошивки, сверяет modelId каждой карты (0x2E 07) до первой записи,
     * заливает файл и прошивает карты по очереди (0x2E 01 с опросом 0x2E 03).
     * После ошибки остальные карты помечаются пропущенными.
     */
    fun updateFirmware(
        s: TaurusRequester,
        host: String,
        ftpPort: Int,
        data: ByteArray,
        targets: List<Pair<Int, Int>>?,
    ): ControllerOutcome {
        // The archive is inspected before any controller request, and every card's modelId is read
        // before the upload.
        val fw = CardFiles.inspectFirmware(data)
        val sel = selectTargets(targets, readCards(s))

        // Модель каждой карты сверяется с прошивкой до первой записи.
        for (c in sel) {
            val modelId = readModelId(s, c)
                ?: throw CardOpException("карта ${label(c)} не сообщила модель (modelId) — прошивка не начата")
            // The comparison is an exact match of numeric model IDs; the model names appear only
            // in the message.
            if (modelId != fw.modelId) {
                throw CardOpException(
                    "прошивка для модели ${fw.modelId} (${fw.model.ifEmpty { "?" }}), а карта ${label(c)}" +
                        " — модель $modelId (${c.model.ifEmpty { "?" }}): ничего не записано",
                )
            }
        }
        log(
            "info",
            "прошивка ${fw.model.ifEmpty { fw.modelId.toString() }} v${fw.version} (${data.size} байт)" +
                " -> ${sel.size} карт(ы); не выключайте питание экрана и контроллера",
        )
        // As with configuration, the archive name comes from the SHA256 of its content, so
        // re-uploading the same archive reuses the same path.
        val path = upload(
            s, host, ftpPort, "$REMOTE_DIR/fw_${fw.sha256.take(12)}.zip", data,
        )
        val results = mutableListOf<MutableMap<String, Any?>>()
        var failed = false
        sel.forEachIndexed { i, c ->
            if (failed) {
                // Unlike configuration results, skipped firmware results have no saved key.
                results += skipped(c)
                return@forEachIndexed
            }
            log("info", "прошивка: карта ${i + 1}/${sel.size} (${label(c)}) начата")
            // A fresh set for each card, so every card logs its own progress steps from 0%.
            val marks = HashSet<Int>()
            val error = try {
                // Sends 0x2E 01 once, then polls 0x2E 03 every pollIntervalMs until
                // firmwareTimeoutMs. Each poll reply goes to the progress callback below.
                s.requestPolling(
                    0x2E,
                    0x01,
                    8,
                    linkedMapOf(
                        "updateList" to listOf(
                            linkedMapOf(
                                "filePath" to path,
                                "portIndex" to c.port,
                                "connectedIndex" to c.index,
                            ),
                        ),
                    ),
                    timeoutMs = firmwareTimeoutMs,
                    poll = PollSpec(0x2E, 0x03, 5),
                    pollIntervalMs = pollIntervalMs,
                ) { reply ->
                    val progress = JsonValues.map(reply)
                    // Progress replies with no update lists are ignored.
                    if (JsonValues.int(progress["totalLists"]) <= 0) return@requestPolling
                    val totalFiles = JsonValues.int(progress["totalFiles"])
                    val fileIndex = JsonValues.int(progress["fileIndex"])
                    var fileProcess = JsonValues.int(progress["fileProcess"])
                    fileProcess = fileProcess.coerceIn(0, 100)
                    // The overall percentage counts finished files plus the current file's share:
                    // with 4 files, fileIndex 1 and fileProcess 50, (1 + 0.5) / 4 * 100 = 37,
                    // logged as the 20% step.
                    val pct = if (totalFiles > 0)
                        ((fileIndex + fileProcess / 100.0) / totalFiles * 100).toInt() else 0
                    val step = (pct / 20) * 20
                    if (marks.add(step)) {
                        log("info", "прошивка ${label(c)}: $step% (${progress["fileLabel"] ?: ""})")
                    }
                }
                // A null error means success; any TaurusException, including a timeout reported as
                // one, becomes the error text.
                null
            } catch (e: TaurusException) {
                e.message ?: e.javaClass.simpleName
            }
            // The versions before writing come from the card list read at the start.
            results += cardResult(
                c, error == null, error,
                mapOf("firmware_before" to c.fpga, "mcu_before" to c.mcu),
            )
            if (error != null) {
                // A failed card is not retried, and every card after it is reported as skipped.
                log("error", "прошивка ${label(c)}: ошибка — $error. Повтор НЕ выполняется; проверьте карту в NovaLCT")
                failed = true
                return@forEachIndexed
            }
            log("info", "прошивка ${label(c)}: готово")
        }
        // The re-read cards supply both online_after and the versions after writing.
        val cardsAfter = markOnlineAfter(s, results)
        results.forEach { r ->
            val after = cardsAfter[ControllerBridge.fromWirePort(JsonValues.int(r["port"])) to JsonValues.int(r["index"])]
            r["firmware_after"] = after?.fpga
            r["mcu_after"] = after?.mcu
        }
        val okCount = results.count { it["ok"] == true }
        return ControllerOutcome(
            ok = okCount == results.size,
            message = if (okCount == results.size)
                "прошивка обновлена на $okCount карт(ах)"
            else
                "ошибка: прошито $okCount из ${results.size}",
            data = linkedMapOf(
                "cards" to results,
                "path" to path,
                "file" to linkedMapOf(
                    "model_id" to fw.modelId,
                    "model" to fw.model,
                    "version" to fw.version,
                    "sha256" to fw.sha256,
                    "size" to data.size,
                    "files" to fw.files,
                ),
            ),
        )
    }

    /**
     * Перечитывает карты после записи и проставляет `online_after`; если перечитать
     * не удалось, `online_after` остаётся null, а возвращается пустая карта.
     */
    private fun markOnlineAfter(
        s: TaurusRequester,
        results: List<MutableMap<String, Any?>>,
    ): Map<Pair<Int, Int>, Card> {
        // Only TaurusException is caught; any other exception from the re-read propagates to the
        // caller.
        val cardsAfter = try {
            readCards(s).associateBy { it.port to it.index }
        } catch (e: TaurusException) {
            log("warn", "не удалось перечитать карты после записи: ${e.message}")
            null
        }
        results.forEach { r ->
            r["online_after"] = cardsAfter?.let {
                it[ControllerBridge.fromWirePort(JsonValues.int(r["port"])) to JsonValues.int(r["index"])]?.online == true
            }
        }
        // An empty map lets callers look up cards without a null check.
        return cardsAfter ?: emptyMap()
    }
}
