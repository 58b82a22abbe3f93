/*
 * Reads receive-card version details and parameter tables from a controller, and packs card
 * configuration into the RCCB container. readInfo and readConfigs first resolve the targets, then
 * build one result row per target. Expected communication failures go into that row and the loop
 * moves on to the next card. readConfigs tries the backup callback first. Otherwise it reads the
 * parameter table through registers and wraps it with buildRccb, then checks the bytes with
 * CardFiles.inspectRcfg before storing them. parseRccb walks the record layout that buildRccb
 * writes and turns it back into Record values.
 */
package com.brirenix.android.controller

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Чтение сведений и конфигурации карт приёма и собственный формат RCCB
 * (.rcfg.bin) для сохранённой копии.
 *
 * [readParamTable] / [readVersions] / [readInfo] — синхронные; [readConfigs] сначала
 * пробует полную копию через `backup`, а при ошибке связи сохраняет только таблицу
 * параметров, прочитанную через регистры.
 */
object CardReadback {

    // ---- формат RCCB ----

    const val RCCB_VERSION: Int = 1001
    /**
     * parseRccb compares this kind string with the result of CardFiles.inspectRcfg, and
     * readConfigs reports it as the row's format.
     */
    const val FORMAT_RCCB: String = "rccb"
    /**
     * The length field in a record header counts these header bytes plus the payload, so a
     * 512-byte parameter table gives a 544-byte record.
     */
    const val RECORD_HEADER = 32

    /**
     * The table is read from this register address, and params-only copies use it as their single
     * record address.
     */
    const val PARAM_BASE = 0x2000000L
    const val PARAM_LEN = 512

    const val FIRMWARE_READ_UNSUPPORTED = "чтение прошивки с карты не поддерживается контроллером"

    /**
     * Each run of disallowed characters becomes one dash, and leading or trailing dashes and dots
     * are stripped before the result is cut to 40 characters. For example, "SN 12/ab" becomes
     * "SN-12-ab". If nothing is left, the fallback is used.
     */
    private fun safe(s: String?, fallback: String): String {
        var r = Regex("[^0-9A-Za-z._-]+").replace(s.orEmpty(), "-").trim('-', '.')
        r = r.take(40)
        return r.ifEmpty { fallback }
    }

    /**
     * Port and index are zero-based but the name shows them one-based. For example, sn "A1", port
     * 0, index 2 and a null model give "A1_out1_card3_card_<timestamp>.rcfg.bin". The timestamp
     * uses SimpleDateFormat's default time zone.
     */
    fun configFileName(sn: String?, port: Int, index: Int, model: String?, whenMs: Long): String {
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(whenMs))
        return "${safe(sn, "controller")}_out${port + 1}_card${index + 1}_${safe(model, "card")}_$ts.rcfg.bin"
    }

    // ---- версии прошивки ----

    private val VER_INFO = Regex("^\\s*(\\d{4})\\.(\\d{2})\\.(\\d{2})\\s+(\\S+?)_(FPGA|MCU)_V?(\\S+)")

    /** {date, model, version} из строки версии вида `2022.04.11 LED6XX_FPGA_V2.1`, иначе пустая карта. */
    fun parseVersionInfo(text: String?): Map<String, String> {
        if (text == null) return emptyMap()
        // The pattern is anchored at the start of the text, so only whitespace may come before the
        // date. The model group is lazy and the "V" is optional. "2022.04.11 LED6XX_FPGA_V2.1"
        // gives date 2022-04-11, model LED6XX and version 2.1.
        val m = VER_INFO.find(text) ?: return emptyMap()
        return mapOf(
            "date" to "${m.groupValues[1]}-${m.groupValues[2]}-${m.groupValues[3]}",
            "model" to m.groupValues[4],
            "version" to m.groupValues[6],
        )
    }

    /**
     * Keeps only the characters before the first NUL and trims them. It returns null for
     * non-strings and for text that is blank after trimming.
     */
    private fun text(v: Any?): String? {
        if (v !is String) return null
        val cleaned = v.substringBefore('\u0000').trim()
        return cleaned.ifEmpty { null }
    }

    /**
     * These are byte offsets of the 16-bit width and height inside the parameter table, read with
     * Taurus.u16.
     */
    const val OFF_WIDTH = 23
    const val OFF_HEIGHT = 25

    /** Версии одной карты (model_id, fpga/mcu info и версии); пусто, если карты нет в ответе. */
    @Throws(TaurusException::class)
    fun readVersions(s: TaurusRequester, port: Int, index: Int): Map<String, Any?> {
        val resp = JsonValues.map(s.request(
            0x2E, 0x07, 0x05,
            linkedMapOf("receiveCardList" to listOf(linkedMapOf("portIndex" to port, "connectedIndex" to index))),
        ))
        // Only one card is requested, but the reply list is still filtered by port and index. If
        // no entry matches, the result is an empty map instead of another card's data.
        val entries = JsonValues.list(resp["receiveCardList"]).map { JsonValues.map(it) }
        val entry = entries.firstOrNull {
            JsonValues.intOrNull(it["portIndex"]) == port && JsonValues.intOrNull(it["connectedIndex"]) == index
        } ?: return emptyMap()
        return linkedMapOf(
            "model_id" to if (JsonValues.isJsonInt(entry["modelId"])) JsonValues.int(entry["modelId"]) else null,
            "fpga_info" to text(entry["fpgaHardwareVersionInfo"]),
            "mcu_info" to text(entry["mcuHardwareVersionInfo"]),
            "fpga_version" to text(entry["fpgaVersion"]),
            "mcu_version" to text(entry["mcuVersion"]),
        )
    }

    /** `targets = null` => все карты, по порту и индексу; пустой список — ошибка. */
    private fun targets(
        targets: List<Pair<Int, Int>>?,
        cards: List<CardOperations.Card>,
    ): List<Pair<Int, Int>> = when {
        // With null, every card in the schema is used, sorted by port and then index. An explicit
        // list keeps its own order and only loses duplicates.
        targets == null -> cards.map { it.port to it.index }.sortedWith(compareBy({ it.first }, { it.second }))
        targets.isEmpty() -> throw CardOpException("список карт пуст")
        else -> targets.distinct()
    }

    private fun label(port: Int, index: Int) = "выход ${port + 1} №${index + 1}"

    /**
     * Сводка по картам: модель, версии FPGA/MCU и их дата.
     *
     * [targets] = null => все карты.
     */
    fun readInfo(
        s: TaurusRequester,
        cards: List<CardOperations.Card>,
        targets: List<Pair<Int, Int>>?,
    ): List<Map<String, Any?>> {
        val out = ArrayList<Map<String, Any?>>()
        for ((port, index) in targets(targets, cards)) {
            val card = cards.firstOrNull { it.port == port && it.index == index }
            // The row shows the port converted by ControllerBridge.toWirePort, while card lookups
            // and labels use the internal port.
            val row = linkedMapOf<String, Any?>("port" to ControllerBridge.toWirePort(port), "index" to index)
            if (card == null) {
                row["ok"] = false
                row["error"] = "карты ${label(port, index)} нет в схеме контроллера"
            } else {
                row["ok"] = card.online
                row["error"] = if (card.online) null else "нет связи с картой ${label(port, index)}"
                row["model"] = card.model.takeIf { it.isNotEmpty() }
                // Presetting model_id keeps the key present for offline cards or a failed version
                // read. readVersions overwrites it when it succeeds.
                row["model_id"] = null
                row["online"] = card.online
                row["fpga"] = card.fpga
                row["mcu"] = card.mcu
                if (card.online) {
                    try {
                        row.putAll(readVersions(s, port, index))
                    } catch (e: TaurusException) {
                        row["ok"] = false
                        row["error"] = e.message
                    }
                    for (group in listOf("fpga", "mcu")) {
                        // Dates and builds are parsed from fpga_info and mcu_info. The model from
                        // the version string is used only if the schema model was empty.
                        val info = parseVersionInfo(row["${group}_info"] as? String)
                        if (info.isNotEmpty()) {
                            row["${group}_date"] = info["date"]
                            row["${group}_build"] = info["version"]
                            if (row["model"] == null) row["model"] = info["model"]
                        }
                    }
                }
                // The schema FPGA value wins, and fpga_version from readVersions is the fallback.
                row["firmware"] = card.fpga ?: row["fpga_version"]
            }
            out.add(row)
        }
        return out
    }

    // ---- чтение ----

    /**
     * Читает 512-байтную таблицу параметров дважды; ошибка, если чтения разошлись
     * или таблица целиком из 0x00 либо 0xFF.
     */
    @Throws(CardOpException::class)
    fun readParamTable(regs: RegisterReader, port: Int, index: Int): ByteArray {
        val t1 = regs.read(PARAM_BASE, PARAM_LEN, port, index)
        // A second read must match the first byte for byte, which catches a table that changed
        // mid-read.
        val t2 = regs.read(PARAM_BASE, PARAM_LEN, port, index)
        if (t1.size != PARAM_LEN || t2.size != PARAM_LEN) {
            throw CardOpException("карта вернула ${t1.size} байт вместо $PARAM_LEN")
        }
        if (!t1.contentEquals(t2)) {
            throw CardOpException("таблица параметров карты изменилась между двумя чтениями — повторите позже")
        }
        // A table that is all 0x00 or all 0xFF is rejected as empty.
        if (t1.all { it == 0.toByte() } || t1.all { it == 0xFF.toByte() }) {
            throw CardOpException("карта вернула пустую таблицу параметров")
        }
        return t1
    }

    /**
     * files has entries only for rows that ended with ok = true, keyed by internal port and index,
     * not the wire port.
     */
    class ConfigResult(
        val rows: List<Map<String, Any?>>,
        val files: Map<Pair<Int, Int>, ByteArray>, // (port,index) -> байты .rcfg.bin
    )

    /**
     * Чтение конфигурации выбранных карт: полная копия через [backup], если он задан и
     * удался, иначе только таблица параметров через [registers].
     */
    fun readConfigs(
        cards: List<CardOperations.Card>,
        targets: List<Pair<Int, Int>>?,
        sn: String?,
        nowMs: Long,
        registers: () -> RegisterReader?,
        log: (String, String) -> Unit,
        backup: ((Int, Int, CardOperations.Card) -> CardBackupSession.Backup)? = null,
    ): ConfigResult {
        val resolved = targets(targets, cards)
        val rows = ArrayList<Map<String, Any?>>()
        val files = LinkedHashMap<Pair<Int, Int>, ByteArray>()
        for ((n, target) in resolved.withIndex()) {
            val (port, index) = target
            val card = cards.firstOrNull { it.port == port && it.index == index }
            log(
                "info",
                "чтение конфигурации: карта ${n + 1}/${resolved.size} " +
                    "(${label(port, index)})",
            )
            // Every key is preset so failed rows have the same shape as successful ones.
            val row = linkedMapOf<String, Any?>(
                "port" to ControllerBridge.toWirePort(port),
                "index" to index,
                "ok" to false,
                "error" to null,
                "media_id" to null,
                "size" to null,
                "sha256" to null,
                "format" to null,
                "model" to card?.model?.takeIf { it.isNotEmpty() },
                "firmware" to card?.fpga,
                "name" to null,
            )
            try {
                if (card == null) throw CardOpException("карты ${label(port, index)} нет в схеме контроллера")
                if (!card.online) throw CardOpException("нет связи с картой ${label(port, index)}")
                // сначала полная копия; ошибка связи не фатальна — тогда только таблица параметров
                val backupOut = if (backup != null) try {
                    backup(port, index, card)
                } catch (e: Exception) {
                    if (e !is TaurusException && e !is IOException) throw e
                    row["full_error"] = e.message ?: e.javaClass.simpleName
                    log(
                        "warn",
                        "полная копия ${label(port, index)} не получена (${row["full_error"]}) — сохраняется только таблица параметров",
                    )
                    null
                } else null
                val data: ByteArray
                val table: ByteArray
                if (backupOut == null) {
                    // The register supplier is called per card, and only when no full backup is
                    // available.
                    val regs = registers() ?: throw CardOpException("нет доступа к регистрам карт (TCP 5200)")
                    table = readParamTable(regs, port, index)
                    data = buildRccb(listOf(PARAM_BASE to table))
                    row["content"] = CONTENT_PARAMS
                    row["records"] = 1
                } else {
                    data = backupOut.data
                    // Width and height for a full copy come from the parameter table found among
                    // the backup records.
                    table = CardBackup.paramTable(backupOut.records)!!
                    row["content"] = CONTENT_FULL
                    row["records"] = backupOut.records.size
                    row["model_id"] = backupOut.modelId
                    row["nova_listed"] = backupOut.novaListed
                }
                // The bytes are checked before they are stored. If this throws, the card gets no
                // file and ok stays false.
                CardFiles.inspectRcfg(data)
                files[port to index] = data
                row["ok"] = true
                row["size"] = data.size
                row["sha256"] = CardFiles.hex("SHA-256", data)
                row["format"] = FORMAT_RCCB
                row["name"] = configFileName(sn, port, index, card.model, nowMs)
                // Width and height are read from the parameter table at OFF_WIDTH and OFF_HEIGHT.
                row["width"] = Taurus.u16(table, OFF_WIDTH)
                row["height"] = Taurus.u16(table, OFF_HEIGHT)
            } catch (e: Exception) {
                if (e !is TaurusException && e !is RegisterException && e !is IOException) throw e
                row["error"] = e.message ?: e.javaClass.simpleName
                log("error", "чтение конфигурации ${label(port, index)}: ${row["error"]}")
            }
            rows.add(row)
        }
        return ConfigResult(rows, files)
    }

    // ---- вид содержимого копии ----

    const val CONTENT_FULL = "full"
    const val CONTENT_PARAMS = "params"

    // ---- RCCB: формат файла копии ----

    /** [(address, data), ...] → байты .rcfg.bin (обёртка RCCB с 64-байтным заголовком). */
    fun buildRccb(blocks: List<Pair<Long, ByteArray>>): ByteArray {
        val body = ByteArrayOutputStream()
        for ((address, data) in blocks) {
            val header = ByteArray(RECORD_HEADER)
            // The header holds total length at offset 0, the value 1 at offset 4, the address at 6
            // and the payload length at 10. All other header bytes stay zero, so parseRccb reads
            // delay and polling values of 0 for these records.
            Taurus.putU32(header, 0, (RECORD_HEADER + data.size).toLong())
            Taurus.putU16(header, 4, 1)
            Taurus.putU32(header, 6, address and 0xFFFFFFFFL)
            Taurus.putU32(header, 10, data.size.toLong())
            body.write(header)
            body.write(data)
        }
        val records = body.toByteArray()

        // The checksum covers the record bytes only, starting at 0x5555 and kept to 16 bits.
        // Records 0x01 and 0xFF give 0x5555 + 1 + 255 = 0x5655.
        var crc = 0x5555
        for (b in records) crc = (crc + (b.toInt() and 0xFF)) and 0xFFFF
        val fileHeader = ByteArray(CardFiles.RCCB_HEADER)
        "RCCB".toByteArray(Charsets.US_ASCII).copyInto(fileHeader)
        // The stored length includes the file header itself.
        Taurus.putU32(fileHeader, 4, (CardFiles.RCCB_HEADER + records.size).toLong())
        Taurus.putU16(fileHeader, 8, crc)
        Taurus.putU16(fileHeader, 10, RCCB_VERSION)
        return fileHeader + records
    }

    /** Запись RCCB: адрес, данные, задержка, pollingTime, pollingWaitTime. */
    data class Record(
        val address: Long,
        val data: ByteArray,
        val delay: Int = 0,
        val pollingTime: Int = 0,
        val pollingWaitTime: Int = 0,
    ) {
        // хэш по содержимому data
        override fun hashCode(): Int {
            // The payload array is hashed by content rather than by reference.
            var r = address.hashCode()
            r = 31 * r + data.contentHashCode()
            r = 31 * r + delay
            r = 31 * r + pollingTime
            r = 31 * r + pollingWaitTime
            return r
        }
    }

    /** .rcfg.bin → список [Record] в порядке файла (после 64-байтного заголовка). */
    @Throws(CardOpException::class)
    fun parseRccb(data: ByteArray): List<Record> {
        // The file is rejected unless inspectRcfg reports the RCCB kind.
        if (CardFiles.inspectRcfg(data).kind != FORMAT_RCCB) throw CardOpException("это не RCCB")
        val records = ArrayList<Record>()
        var pos = CardFiles.RCCB_HEADER
        while (pos < data.size) {
            if (pos + RECORD_HEADER > data.size) throw CardOpException("RCCB: обрезанная запись")
            val rsize = Taurus.u32(data, pos).toInt()
            // The declared record size must equal payload length plus RECORD_HEADER and must fit
            // in the file. For a params-only copy that means 544 = 512 + 32. Records must fill the
            // data exactly up to its end.
            if (rsize != Taurus.u32(data, pos + 10).toInt() + RECORD_HEADER || pos + rsize > data.size) {
                throw CardOpException("RCCB: неверная запись")
            }
            val address = Taurus.u32(data, pos + 6)
            val payload = data.copyOfRange(pos + RECORD_HEADER, pos + rsize)
            records.add(
                Record(address, payload, Taurus.u16(data, pos + 14), Taurus.u16(data, pos + 16), Taurus.u16(data, pos + 18))
            )
            pos += rsize
        }
        return records
    }
}
