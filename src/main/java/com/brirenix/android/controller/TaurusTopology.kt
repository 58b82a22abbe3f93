/*
 * Turns what a Taurus controller stores and reports into card lists, checks a screen layout drawn
 * in the editor, and builds the screen configuration body that is sent back. Detection runs
 * probeChain, which gets port numbers from senderPorts when asked, sends probeBody batches and
 * parses each reply with parseMonitor; readCardSizes then fills each found card's sizes from its
 * registers. validate checks an editor layout, optionally against those detected cards and a
 * capacity from capacityFor, and buildScreenConfig runs it by default before assembling scanInfos,
 * throwing TopologyException on errors. layoutFromConfig and cardsFrom read stored and reported
 * data, while checkConfigBody and sameLayout vet and compare loaded bodies. readCardSizes writes
 * into the DetectedCard objects it is given; nothing else here keeps state.
 */
package com.brirenix.android.controller

import java.io.IOException
import java.util.Locale

/**
 * Построение и проверка схемы экрана Taurus.
 *
 *   [layoutFromConfig] / [cardsFrom] — то, что записано в контроллере
 *     и что он отвечает при опросе.
 *
 *   [buildScreenConfig] / [validate] — схема, собранная в редакторе.
 */
object TaurusTopology {

    // Регистры размера КАРТЫ: высота и ширина.
    const val REG_CONTROL_HEIGHT = 0x0200_0019L
    const val REG_CONTROL_WIDTH = 0x0200_0017L

    // Регистры размера МОДУЛЯ на карте.
    const val REG_MODULE_HEIGHT = 0x0200_000BL
    const val REG_MODULE_WIDTH = 0x0200_000AL
    /**
     * Upper bound in pixels shared by readCardSizes, which discards register widths and heights
     * outside 1..MAX_SIZE, and validate, which reports cards whose right or bottom edge goes past
     * it.
     */
    const val MAX_SIZE = 4096

    /** Пикселей на контроллер по номеру модели. */
    private val CAPACITY = mapOf(
        1 to 650_000, 2 to 650_000, 3 to 650_000, 4 to 650_000, 10 to 650_000, 30 to 650_000,
        6 to 1_300_000, 8 to 1_300_000, 40 to 1_300_000, 50 to 1_300_000,
        60 to 2_300_000,
    )

    /**
     * Reads the model number after a leading T or TB in the trimmed, upper-cased product string
     * and looks it up in CAPACITY; null input is treated as empty and gives null. For example "
     * t30 " becomes "T30", and 30 maps to 650,000, while "TB60-X" gives 60 and 2,300,000.
     */
    fun capacityFor(product: String?): Int? {
        // The digits must end the string or be followed by a non-digit, so "T40A" yields 40, while
        // a product without the T prefix yields null.
        val m = Regex("""^(TB|T)(\d+)(?:\D|$)""").find(
            (product ?: "").trim().uppercase(),
        ) ?: return null
        // A model number missing from CAPACITY, such as 5, gives null, the same result as an
        // unparsable product.
        return CAPACITY[m.groupValues[2].toInt()]
    }

    /**
     * Numbers are zero-based and shown one-based: port 0, index 2 gives output 1, card 3; a
     * negative port marks a cabinet without a card, so only its index is shown.
     */
    fun cardName(port: Int, index: Int): String = if (port < 0) {
        "кабинет без карты № ${index + 1}"
    } else {
        "выход ${port + 1}, карта ${index + 1}"
    }

    /**
     * A negative port is the only marker of a cabinet that has no card on the cable path; assigned
     * keeps exactly the other cards.
     */
    fun isPlaceholder(c: CardPlace): Boolean = c.port < 0

    fun assigned(cards: Iterable<CardPlace>): List<CardPlace> =
        cards.filter { it.port >= 0 }

    /**
     * Placed cards come first because false sorts before true, then cards are ordered by port and
     * index; ports -1, 1, 0 come out as 0, 1, -1.
     */
    fun ordered(cards: Iterable<CardPlace>): List<CardPlace> =
        cards.sortedWith(
            compareBy({ it.port < 0 }, { it.port }, { it.index }),
        )

    /** Экран — до правого и нижнего края карт. */
    fun screenSize(cards: Iterable<CardPlace>): Pair<Int, Int> {
        // The iterable is copied to a list once, so it can be checked for emptiness and scanned
        // twice.
        val c = cards.toList()
        // Empty input gives 0 by 0 rather than reaching maxOf, which throws on an empty list.
        if (c.isEmpty()) return 0 to 0
        // The size is the largest right and bottom edge over all cards, so the origin counts as
        // 0,0 whatever the smallest x and y are.
        return c.maxOf { it.right } to c.maxOf { it.bottom }
    }

    // ── реализация из сети ──

    /** `30BA-B1_FPGA_A7`/`pt1024_128*64_FPGA_A7` → (модель, fpga). */
    fun parseRemarks(remarks: String?): Pair<String, String> {
        // Whitespace-separated tokens are scanned in order, and the first one containing _FPGA_
        // wins; null remarks are treated as empty.
        for (tok in (remarks ?: "").split(Regex("\\s+"))) {
            val i = tok.indexOf("_FPGA_")
            if (i >= 0) {
                // Everything before the first _FPGA_ is the model, so "pt1024_128*64_FPGA_A7"
                // gives "pt1024_128*64" and "30BA-B1_FPGA_A7" gives "30BA-B1".
                val prod = tok.substring(0, i)
                // For example "V1.2.3_x" becomes "1.2.3", while "A7" does not match the pattern
                // and stays "A7".
                var fpga = tok.substring(i + "_FPGA_".length)
                // Если после _FPGA_ идёт номер версии (с «V» или без), оставляем только число.
                Regex("""^V?(\d+(?:\.\d+)*)""").find(fpga)?.let { fpga = it.groupValues[1] }
                return prod to fpga
            }
        }
        // When no token contains _FPGA_, both parts are empty strings, not null.
        return "" to ""
    }

    /** screenMonitorData → [DetectedCard], включая карты офлайн. */
    fun parseMonitor(data: Any?): List<DetectedCard> {
        val out = mutableListOf<DetectedCard>()
        // Each screenMonitorData entry adds one card when its receiveCardMonitorInfo has a
        // portIndex; entries without one are skipped, and offline cards are kept.
        for (e in JsonValues.list(JsonValues.map(data)["screenMonitorData"])) {
            val mon = JsonValues.map(JsonValues.map(e)["receiveCardMonitorInfo"])
            if (!mon.containsKey("portIndex")) continue
            // A card counts as online only when deviceWorkState equals 0; a missing state defaults
            // to 1 and so reads as offline.
            val online = JsonValues.int(mon["deviceWorkState"] ?: 1, 1) == 0
            val remarks = mon["remarksVersionInfo"]?.toString() ?: ""
            val (model, fpga) = parseRemarks(remarks)
            // Temperature and voltage are read only for online cards and stay null otherwise;
            // remarks, versions and the hardware model field are copied either way.
            out.add(
                DetectedCard(
                    JsonValues.int(mon["portIndex"]),
                    JsonValues.int(mon["connectIndex"]),
                    online,
                    model,
                    fpga,
                    remarks,
                    mon["fpgaHardwareVersionInfo"]?.toString() ?: "",
                    mon["mcuHardwareVersionInfo"]?.toString() ?: "",
                    if (online) JsonValues.doubleOrNull(mon["temprature"]) else null,
                    if (online) JsonValues.doubleOrNull(mon["voltage"]) else null,
                    JsonValues.intOrNull(mon["hardwareDeviceodel"]),
                ),
            )
        }
        return out
    }

    /** Тело запроса «есть ли карта» для заданных позиций (port, index):
     *  каждой позиции — регион [width]×[height]. */
    fun probeBody(
        positions: Iterable<Pair<Int, Int>>,
        width: Int = 160,
        height: Int = 80,
    ): Map<String, Any> {
        // Each position becomes one region of the given width and height at origin 0, with the
        // card index used for both colIndexInScreen and connectIndex; the order of positions is
        // kept.
        val regions = positions.map { (port, index) ->
            linkedMapOf<String, Any>(
                "X" to 0, "XInPort" to 0,
                "Y" to 0, "YInPort" to 0,
                "colIndexInScreen" to index,
                "connectIndex" to index,
                "distributorIndex" to 0,
                "distributorPortIndex" to 0,
                "height" to height,
                "portIndex" to port,
                "rowIndexInScreen" to 0,
                "senderIndex" to 0,
                "width" to width,
            )
        }
        // Regions are wrapped under receiveCardRegionInfo, the same key cardsFrom reads from its
        // topology argument.
        return linkedMapOf("receiveCardRegionInfo" to regions)
    }

    /** Номера выходов из sendCardMonitorInfo.portStateBeanList по возрастанию.
     *  Возвращает null, если контроллер ответил ошибкой или выходов нет. */
    @Throws(TaurusException::class)
    fun senderPorts(client: TaurusRequester): List<Int>? {
        // Only a TaurusStatusException turns into null; any other TaurusException from the request
        // propagates to the caller.
        val resp = try {
            JsonValues.map(client.request(33, 6, 5))
        } catch (_: TaurusStatusException) {
            return null
        }
        // A sorted set drops a port reported by several sender entries and yields ascending order.
        val ports = sortedSetOf<Int>()
        for (info in JsonValues.list(resp["sendCardMonitorInfo"])) {
            for (st in JsonValues.list(JsonValues.map(info)["portStateBeanList"])) {
                val p = JsonValues.map(st)
                if (p.containsKey("portIndex")) {
                    ports.add(JsonValues.int(p["portIndex"]))
                }
            }
        }
        // An empty result is also returned as null, so probeChain falls back to ports 0 and 1 both
        // after an error and when no ports are listed.
        return ports.toList().ifEmpty { null }
    }

    /**
     * Гирлянда по каждому выходу: батчами по [batch] опрашиваем карты подряд,
     * начиная с 0, и собираем непрерывную серию онлайн-карт (не больше
     * [maxCards]). Первая пропущенная или офлайн-карта завершает выход.
     */
    @Throws(TaurusException::class)
    fun probeChain(
        client: TaurusRequester,
        ports: List<Int>? = listOf(0, 1),
        maxCards: Int = 16,
        batch: Int = 4,
        timeoutMs: Long = 30_000L,
    ): List<DetectedCard> {
        // null → опросить выходы, о которых сообщает контроллер.
        val ports2 = ports ?: (senderPorts(client) ?: listOf(0, 1))
        // Cards are appended port by port in rising index, so the result is already in cable order
        // within each port.
        val out = mutableListOf<DetectedCard>()
        for (port in ports2) {
            var start = 0
            // With maxCards 10 and batch 4, the requests cover indices 0..3, 4..7 and 8..9; minOf
            // keeps the last batch from going past maxCards.
            while (start < maxCards) {
                val indices = (start until minOf(maxCards, start + batch)).toList()
                val resp = try {
                    val positions = indices.map { port to it }
                    // The whole batch goes in one request with the caller's timeout; a status
                    // error abandons only this port, while any other exception aborts the whole
                    // probe.
                    client.request(33, 8, 5, probeBody(positions), timeoutMs)
                } catch (_: TaurusStatusException) {
                    break // контроллер отклонил запрос — к следующему выходу
                }
                // parseMonitor returns every reported entry that has a portIndex, so the reply is
                // narrowed to the port being probed.
                val monitored = parseMonitor(resp).filter { it.port == port }
                val byIndex = monitored.associateBy { it.index }
                var gap = false
                // Indices are walked in order: cards before the first missing or offline one are
                // kept, even inside the failing batch, and the rest of that port is not probed.
                for (i in indices) {
                    val card = byIndex[i]
                    if (card == null || !card.online) {
                        gap = true
                        break
                    }
                    out.add(card)
                }
                if (gap) break
                start += batch
            }
        }
        return out
    }

    /**
     * Вычитывает из регистров каждой карты её размер и размер модуля.
     * Значения вне допустимых пределов и ошибки чтения оставляют поля пустыми.
     */
    @Throws(IOException::class)
    fun readCardSizes(cards: List<DetectedCard>, regs: RegisterReader): List<DetectedCard> {
        // Cards are updated in place and the same list is returned, so any holder of these objects
        // sees the new sizes.
        for (card in cards) {
            // A RegisterException ends work on this card only, so a card size stored before a
            // failed module read stays set; any other IOException stops the whole loop.
            try {
                // Card width and height are two-byte little-endian values read at the card's own
                // port and index.
                val w = littleEndianToInt(
                    regs.read(REG_CONTROL_WIDTH, 2, card.port, card.index),
                )
                val h = littleEndianToInt(
                    regs.read(REG_CONTROL_HEIGHT, 2, card.port, card.index),
                )
                // Both values must lie in 1..MAX_SIZE or neither is stored; a width of 0 or 5000
                // leaves both fields as they were.
                if (w in 1..MAX_SIZE && h in 1..MAX_SIZE) {
                    card.width = w
                    card.height = h
                }
                // Module sizes are single unsigned bytes in 0..255; a zero in either one leaves
                // both module fields unchanged.
                val mw = regs.read(REG_MODULE_WIDTH, 1, card.port, card.index)[0]
                    .toInt() and 0xFF
                val mh = regs.read(REG_MODULE_HEIGHT, 1, card.port, card.index)[0]
                    .toInt() and 0xFF
                if (mw != 0 && mh != 0) {
                    card.moduleWidth = mw
                    card.moduleHeight = mh
                }
            } catch (_: RegisterException) {
                // размеры остаются незаполненными
            }
        }
        return cards
    }

    /**
     * The value is built from the last byte down, so index 0 is the least significant byte: bytes
     * 0x40, 0x01 give 0x0140, which is 320.
     */
    private fun littleEndianToInt(bytes: ByteArray): Int {
        var r = 0
        for (i in bytes.indices.reversed()) {
            r = (r shl 8) or (bytes[i].toInt() and 0xFF)
        }
        return r
    }

    // ── реализация из Obj_ScreenConfig ──

    fun layoutFromConfig(cfg: Any?): List<CardPlace> {
        val areas = JsonValues.list(JsonValues.map(cfg)["screenAttributes"])
        val cards = mutableListOf<CardPlace>()
        // Only the first screenAttributes area is read; scanInfos in any further area are ignored.
        for (area in areas.take(1)) {
            for (s in JsonValues.list(JsonValues.map(area)["scanInfos"])) {
                val sc = JsonValues.map(s)
                cards.add(
                    CardPlace(
                        port = JsonValues.int(sc["portIndex"]),
                        index = JsonValues.int(sc["connectIndex"]),
                        x = JsonValues.int(sc["x"]),
                        y = JsonValues.int(sc["y"]),
                        width = JsonValues.int(sc["width"]),
                        height = JsonValues.int(sc["height"]),
                    ),
                )
            }
        }
        // Whatever the scanInfos order, the result comes back in port, then index order.
        return ordered(cards)
    }

    /**
     * Склейка топологии гирлянды и мониторинга. Возвращает словари для UI:
     * позиция, онлайн, температура, версии, модель из remarks…
     */
    fun cardsFrom(
        topology: Map<String, Any?>,
        monitor: Any?,
        monitorError: String?,
    ): List<Map<String, Any?>> {
        // Monitor entries are indexed by (portIndex, connectIndex), and when two entries share a
        // key the later one wins. The whole entry is kept because both receive-card and
        // monitor-card data are read from it.
        val mons = HashMap<Pair<Int, Int>, Map<String, Any?>>()
        for (e in JsonValues.list(JsonValues.map(monitor)["screenMonitorData"])) {
            val m = JsonValues.map(e)
            val inner = JsonValues.map(m["receiveCardMonitorInfo"])
            if (!inner.containsKey("portIndex")) continue
            mons[JsonValues.int(inner["portIndex"]) to JsonValues.int(inner["connectIndex"])] = m
        }

        val out = mutableListOf<Map<String, Any?>>()
        // The output follows the topology regions one to one and in their order; a region with no
        // monitor entry still appears, marked offline.
        for (e in JsonValues.list(topology["receiveCardRegionInfo"])) {
            val region = JsonValues.map(e)
            val port = JsonValues.int(region["portIndex"])
            val index = JsonValues.int(region["connectIndex"])
            val mon = mons[port to index] ?: emptyMap()
            val rc = JsonValues.map(mon["receiveCardMonitorInfo"])
            val mc = JsonValues.map(mon["monitorCardMonitorInfo"])
            // Online needs a receive-card entry whose deviceWorkState is 0; a missing entry or a
            // missing state means offline.
            val online = rc.isNotEmpty() &&
                JsonValues.int(rc["deviceWorkState"] ?: 1, 1) == 0

            val remarks = rc["remarksVersionInfo"]?.toString() ?: ""
            // The model is the first _FPGA_ token cut at its first underscore, so
            // "pt1024_128*64_FPGA_A7" yields "pt1024", shorter than what parseRemarks returns for
            // the same token.
            val model = remarks.split(Regex("\\s+"))
                .firstOrNull { "_FPGA_" in it }
                ?.split("_")?.firstOrNull() ?: ""

            var cabinet: Map<String, Any?>? = null
            // Cabinet sensor data is filled only when the monitor card reports deviceWorkState 0;
            // otherwise cabinet stays null.
            if (mc.isNotEmpty() && JsonValues.int(mc["deviceWorkState"] ?: 1, 1) == 0) {
                cabinet = linkedMapOf(
                    "temperature" to
                        JsonValues.map(mc["temperatureUpdateInfo"])["temprature"],
                    "humidity" to JsonValues.map(mc["humidityUpdateInfo"])["humidity"],
                    "door_open" to
                        JsonValues.map(mc["cabinDoorUpdateInfo"])["isDoorOpen"],
                    "smoke" to JsonValues.map(mc["smokeUpdateInfo"])["smoke"],
                )
            }

            // Position and size come from the topology region's X, Y, width and height, not from
            // the monitor; row and col are passed through unconverted. Temperature and voltage are
            // nulled for offline cards, and monitorError is attached only to offline cards.
            out.add(
                linkedMapOf(
                    "port" to port,
                    "index" to index,
                    "x" to JsonValues.int(region["X"]),
                    "y" to JsonValues.int(region["Y"]),
                    "width" to JsonValues.int(region["width"]),
                    "height" to JsonValues.int(region["height"]),
                    "row" to region["rowIndexInScreen"],
                    "col" to region["colIndexInScreen"],
                    "online" to online,
                    "temperature" to if (online) rc["temprature"] else null,
                    "voltage" to if (online) rc["voltage"] else null,
                    "fpga" to rc["fpgaHardwareVersionInfo"],
                    "mcu" to rc["mcuHardwareVersionInfo"],
                    "model" to model,
                    "cabinet" to cabinet,
                    "error" to if (online) null else monitorError,
                ),
            )
        }
        return out
    }

    // ── ПРОЕКТ: проверка схемы редактора ────────────────────────────────

    /** Число с запятой между тысячами (например, 1,300,000). */
    private fun fmtThousands(n: Int): String =
        String.format(Locale.US, "%,d", n)

    /**
     * Возвращает список [Issue] (пусто = всё хорошо).
     *
     * Проверяет номера и размеры карт, выход за края, наложения, пропуски
     * в цепочке, нагрузку контроллера и, если передан [detected], сверку
     * с результатом опроса.
     */
    fun validate(
        cards0: Iterable<CardPlace>,
        capacity: Int? = null,
        detected: List<DetectedCard>? = null,
        product: String = "",
    ): List<Issue> {
        // Sorting first makes the order of issues and of overlap pairs follow port and index;
        // placeholders are split off here and take part in no later check.
        val cards = ordered(cards0)
        val placed = assigned(cards)
        val pending = cards.filter { isPlaceholder(it) }
        val issues = mutableListOf<Issue>()

        // With no placed card a single error is returned at once, its text chosen by whether
        // placeholders exist, and no other check runs.
        if (placed.isEmpty()) {
            if (pending.isNotEmpty()) {
                return listOf(
                    Issue(
                        "error",
                        "Ни через один кабинет не проложен путь подключения: " +
                            "выберите выход и нажмите кнопку быстрого подключения " +
                            "или включите «Ручное подключение» и щёлкните кабинеты " +
                            "по порядку кабеля.",
                    ),
                )
            }
            return listOf(Issue("error", "На схеме нет ни одной карты."))
        }

        if (pending.isNotEmpty()) {
            issues.add(
                Issue(
                    "warning",
                    "Кабинетов без карты: ${pending.size} — они не войдут " +
                        "в схему (проложите через них путь подключения или " +
                        "пометьте «Пустой кабинет»).",
                ),
            )
        }

        // Повторы, номера, размеры и выход за края.
        val seen = mutableMapOf<Pair<Int, Int>, CardPlace>()
        // Each placed card is checked on its own, so one card can produce several errors.
        for (c in placed) {
            val name = cardName(c.port, c.index)
            // A repeated (port, index) is reported on every repeat after the first; seen keeps the
            // last card for each key, and its keys later stand for the cards on the scheme.
            if (c.key in seen) issues.add(Issue("error", "$name: такая карта на схеме дважды."))
            seen[c.key] = c
            if (c.port < 0 || c.index < 0) {
                issues.add(Issue("error", "$name: неверный номер выхода или карты."))
            }
            if (c.width <= 0 || c.height <= 0) {
                issues.add(Issue("error", "$name: размер должен быть больше нуля."))
            }
            if (c.x < 0 || c.y < 0) {
                issues.add(Issue("error", "$name: карта выходит за левый/верхний край экрана."))
            }
            if (c.right > MAX_SIZE || c.bottom > MAX_SIZE) {
                issues.add(
                    Issue("error", "$name: карта выходит за предел $MAX_SIZE пикселей."),
                )
            }
        }
        // Each pair is compared once with strict comparisons, so cards that only share an edge are
        // not reported; n cards take n(n-1)/2 checks.
        for (i in placed.indices) {
            for (j in i + 1 until placed.size) {
                val a = placed[i]
                val b = placed[j]
                if (a.x < b.right && b.x < a.right && a.y < b.bottom && b.y < a.bottom) {
                    val name = cardName(a.port, a.index) + " и " + cardName(b.port, b.index)
                    issues.add(Issue("error", "$name накладываются друг на друга."))
                }
            }
        }

        // Гирлянда без пустых номеров: номер = позиция по кабелю.
        val byPort = mutableMapOf<Int, MutableList<Int>>()
        // Indices are grouped per port with duplicates kept, for the gap check here and the
        // per-port counts further down.
        for (c in placed) byPort.getOrPut(c.port) { mutableListOf() }.add(c.index)
        for ((port, indices) in byPort.toSortedMap()) {
            // Duplicates are removed before looking for gaps, and the range always starts at 0:
            // indices 0, 2, 3 give missing 1, shown as card 2, and indices 1, 2 give missing 0,
            // shown as card 1.
            val unique = indices.toSortedSet().toList()
            val missing = (0..unique.last()).filter { it !in unique }
            if (missing.isNotEmpty()) {
                issues.add(
                    Issue(
                        "error",
                        "Выход ${port + 1}: в цепочке пропущены карты " +
                            "№ ${missing.joinToString(", ") { (it + 1).toString() }} " +
                            "(номера идут по кабелю подряд, начиная с 1).",
                    ),
                )
            }
        }

        // Суммарная площадь против нагрузки контроллера; тысячи разделяются пробелом.
        val pixels = placed.sumOf { it.width * it.height }
        // A capacity of 0 counts as unknown, the same as null. With a known capacity, 700,000
        // pixels against 650,000 is an error; with an unknown one, a sum above 650,000 only warns.
        // Locale.US groups digits with commas, which are then swapped for spaces, so 1300000 shows
        // as 1 300 000.
        if (capacity != null && capacity != 0) {
            if (pixels > capacity) {
                issues.add(
                    Issue(
                        "error",
                        "Всего ${fmtThousands(pixels).replace(",", " ")} пикселей — больше, чем тянет контроллер " +
                            "$product (${fmtThousands(capacity).replace(",", " ")}).",
                    ),
                )
            }
        } else {
            if (pixels > 650_000) {
                issues.add(
                    Issue(
                        "warning",
                        ("Всего ${fmtThousands(pixels)} пикселей. Нагрузка этой модели " +
                            "контроллера неизвестна — сверьтесь с паспортом.").replace(",", " "),
                    ),
                )
            }
        }

        // Сверка с тем, что отвечает гирлянда.
        if (detected != null) {
            // Only online detected cards count; when none is online, every comparison with the
            // poll is skipped and adds no warning.
            val online = detected.filter { it.online }.map { it.port to it.index }.toSet()
            if (online.isNotEmpty()) {
                val missing = placed.filter { it.key !in online }
                // Online keys that are not on the scheme are sorted by port, then index, so the
                // message lists them in a stable order.
                val extra = (online - seen.keys).sortedWith(compareBy({ it.first }, { it.second }))
                if (missing.isNotEmpty()) {
                    issues.add(
                        Issue(
                            "warning",
                            "Не найдены при опросе: ${missing.joinToString("; ") { cardName(it.port, it.index) }}.",
                        ),
                    )
                }
                if (extra.isNotEmpty()) {
                    issues.add(
                        Issue(
                            "warning",
                            "Подключены, но не стоят на схеме (будут тёмными): " +
                                "${extra.joinToString("; ") { cardName(it.first, it.second) }}.",
                        ),
                    )
                }

                // Число карт на каждом выходе: по схеме и по опросу.
                val perPort = byPort.mapValues { it.value.size }
                val onlinePerPort = online.groupingBy { it.first }.eachCount()
                // Ports from both sides are compared; declared counts distinct indices, so a
                // duplicated card counts once, while real counts online detections on that port.
                for (port in (perPort.keys + onlinePerPort.keys).toSortedSet()) {
                    val declared = byPort[port]?.toSet()?.size ?: 0
                    val real = onlinePerPort[port] ?: 0
                    if (declared != real) {
                        issues.add(
                            Issue(
                                "warning",
                                "Выход ${port + 1}: путь проходит через $declared " +
                                    "кабинет(а), а к выходу подключено карт: $real.",
                            ),
                        )
                    }
                }

                // Вычитанный размер сравниваем с тем, что нарисовали на схеме.
                val real = mutableMapOf<Pair<Int, Int>, Pair<Int, Int>>()
                // Only online cards with a nonzero read width and height take part, so placed
                // cards whose sizes were never read are not compared.
                for (c in detected) {
                    if (c.online && (c.width ?: 0) != 0 && (c.height ?: 0) != 0) {
                        real[c.port to c.index] = (c.width!!) to (c.height!!)
                    }
                }
                for (c in placed) {
                    val got = real[c.key] ?: continue
                    if (got != (c.width to c.height)) {
                        issues.add(
                            Issue(
                                "warning",
                                "${cardName(c.port, c.index)}: у карты разрешение " +
                                    "${got.first}×${got.second}, а у кабинета на схеме " +
                                    "${c.width}×${c.height}.",
                            ),
                        )
                    }
                }
            }
        }
        return issues
    }

    // ── ПРОЕКТ → ОТПРАВИТЬ: сборка рабочего тела Obj_ScreenConfig ──────

    private fun axisIndex(values: List<Int>): Map<Int, Int> =
        values.toSortedSet().withIndex().associate { (i, v) -> v to i }

    /**
     * Собирает тело Obj_ScreenConfig из схемы редактора.
     *
     * [base] — прочитанный с контроллера конфиг: из него берутся id, orders,
     * screenSource, screenType и смещения. При [check] схема сначала
     * проверяется [validate]; ошибки приводят к [TopologyException].
     */
    @Throws(TopologyException::class)
    fun buildScreenConfig(
        cards0: Iterable<CardPlace>,
        base: Map<String, Any?>? = null,
        capacity: Int? = null,
        check: Boolean = true,
    ): Map<String, Any?> {
        // Placeholders are dropped and the rest sorted, so each card's position in scanInfos
        // follows port, then index.
        val cards = assigned(ordered(cards0))
        if (check) {
            // Validation runs without detected cards, so only layout and capacity errors can block
            // the build; warnings are ignored.
            val errs = validate(cards, capacity).filter { it.isError }.map { it.text }
            if (errs.isNotEmpty()) {
                throw TopologyException("Схема с ошибками:\n" + errs.joinToString("\n"))
            }
        }

        val base0 = base ?: emptyMap()

        // Наименьшие x и y на каждом выходе — от них считаются xInPort/yInPort.
        val portX = HashMap<Int, Int>()
        val portY = HashMap<Int, Int>()
        // Smallest x and y per port: port 0 with cards at x 0 and 128 and port 1 with a card at x
        // 256 give xInPort 0, 128 and 0.
        for (c in cards) {
            portX[c.port] = minOf(portX[c.port] ?: c.x, c.x)
            portY[c.port] = minOf(portY[c.port] ?: c.y, c.y)
        }

        // All cards form one row: colIndex is the running position across every port and rowIndex
        // is 0, which matches xCount equal to the card count and yCount of 1.
        val scanInfos = cards.mapIndexed { k, c ->
            mapOf<String, Any>(
                "colIndex" to k,
                "connectIndex" to c.index,
                "height" to c.height,
                "portIndex" to c.port,
                "rowIndex" to 0,
                "width" to c.width,
                "x" to c.x,
                "xInPort" to (c.x - portX.getValue(c.port)),
                "y" to c.y,
                "yInPort" to (c.y - portY.getValue(c.port)),
            )
        }

        // orders из base, если их столько же, сколько выходов, иначе 0..portNumber-1.
        val portNumber = if (cards.isNotEmpty()) cards.maxOf { it.port } + 1 else 1
        // portNumber is the highest port plus one, so ports 0 and 2 give 3 even though port 1 has
        // no card, and an empty list gives 1. Orders from base are reused only when their length
        // equals portNumber; otherwise three ports get 0, 1, 2.
        val orders = (base0["orders"] as? List<*>).let {
            if (it != null && it.size == portNumber) it else (0 until portNumber).toList()
        }

        // id and the offsets come from base or default to 0; screenSource and screenType are
        // copied whenever the key exists, even if it holds null, and default to 1 otherwise.
        val screen = mapOf<String, Any?>(
            "id" to JsonValues.int(base0["id"] ?: 0),
            "orders" to orders,
            "portNumber" to portNumber,
            "scanInfos" to scanInfos,
            "screenSource" to (if (base0.containsKey("screenSource")) base0["screenSource"] else 1),
            "screenType" to (if (base0.containsKey("screenType")) base0["screenType"] else 1),
            "xCount" to scanInfos.size,
            "xOffset" to JsonValues.int(base0["xOffset"] ?: 0),
            "yCount" to 1,
            "yOffset" to JsonValues.int(base0["yOffset"] ?: 0),
        )
        // The single area is wrapped in screenAttributes, the shape that layoutFromConfig and
        // checkConfigBody read.
        return linkedMapOf("screenAttributes" to listOf(screen))
    }

    /** Проверка тела из файла: screenAttributes со scanInfos, и у каждой карты
     *  есть целые portIndex, connectIndex, x, y, width и height. */
    @Throws(TopologyException::class)
    fun checkConfigBody(body: Any?) {
        // Checks stop at the first problem and throw a TopologyException with its message; a body
        // that passes every check simply returns.
        if (body !is Map<*, *>) {
            throw TopologyException("файл не содержит схему экрана")
        }
        val areas = body["screenAttributes"] as? List<*>
            ?: throw TopologyException("в схеме нет описания экрана (screenAttributes)")
        if (areas.isEmpty()) {
            throw TopologyException("в схеме нет описания экрана (screenAttributes)")
        }
        // Every area, not only the first, needs a non-empty scanInfos list, and each entry must be
        // a map whose six fields all pass JsonValues.isJsonInt.
        for (a in areas) {
            val infos = (a as? Map<*, *>)?.get("scanInfos") as? List<*>
            if (infos.isNullOrEmpty()) {
                throw TopologyException("в схеме экрана нет ни одной карты")
            }
            for (s in infos) {
                for (k in listOf("portIndex", "connectIndex", "x", "y", "width", "height")) {
                    if (s !is Map<*, *> || !JsonValues.isJsonInt(s[k])) {
                        throw TopologyException("в схеме у карты нет поля $k")
                    }
                }
            }
        }
    }

    /**
     * Flattens the scanInfos of all areas into rows of six integers in a fixed field order, taking
     * an absent field as 0.
     */
    private fun norm(cfg: Any?): List<List<Int>> {
        val rows = mutableListOf<List<Int>>()
        for (a in JsonValues.list(JsonValues.map(cfg)["screenAttributes"])) {
            for (s in JsonValues.list(JsonValues.map(a)["scanInfos"])) {
                val sc = JsonValues.map(s)
                rows.add(listOf("portIndex", "connectIndex", "x", "y", "width", "height").map { JsonValues.int(sc[it] ?: 0) })
            }
        }
        // Rows are sorted lexicographically, port first, so two bodies holding the same cards in a
        // different order or spread over different areas compare equal, while repeated cards still
        // count.
        return rows.sortedWith { a, b ->
            for (i in a.indices) {
                val c = a[i].compareTo(b[i])
                if (c != 0) return@sortedWith c
            }
            0
        }
    }

    // Сравнивает раскладки карт без учёта порядка scanInfos.
    fun sameLayout(a: Any?, b: Any?): Boolean = norm(a) == norm(b)
}
