/*
 * Checks uploaded byte arrays that claim to be receiving-card configurations or firmware packages,
 * and extracts their metadata. inspectRcfg accepts either a raw RCCB image, which it checks
 * against the header length and a 16-bit additive checksum, or a ZIP whose XML holds
 * ScanBoardProperty. inspectFirmware accepts only a ZIP whose Config.xml describes a Scanner
 * package, and every file that Config.xml lists must be present in the archive. Both cap the input
 * at MAX_FILE, hash the whole input, and read archives through unzip, which also caps the total
 * number of unpacked bytes. Every rejection is thrown as CardOpException.
 */
package com.brirenix.android.controller

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream

/** Разбор файлов конфигурации (.rcfgx/RCCB) и пакетов прошивки (ZIP). */
object CardFiles {

    /**
     * For RCCB input, boardNames is empty and version is an empty string.
     */
    data class RcfgFile(
        val kind: String,            // rcfgx | rccb
        val ext: String,
        val md5: String,
        val sha256: String,
        val boardNames: List<String>,
        val version: String,
    )

    /**
     * files holds one ordered map per FileInfo block, with the keys label, filename and version.
     * Version can be null.
     */
    data class FirmwareFile(
        val modelId: Int,
        val version: String,
        val model: String,
        val sha256: String,
        val files: List<Map<String, String?>>,
    )

    /**
     * 64 MiB (67,108,864 bytes). It limits both the raw input and the running sum of unpacked
     * entry bytes.
     */
    const val MAX_FILE = 64 * 1024 * 1024
    /**
     * Size of the RCCB header. The checksum covers the bytes from this offset to the end of the
     * file.
     */
    const val RCCB_HEADER = 0x40

    /**
     * Lowercase hex with two characters per byte, so MD5 gives 32 characters and SHA-256 gives 64.
     */
    fun hex(algorithm: String, data: ByteArray): String =
        MessageDigest.getInstance(algorithm).digest(data).joinToString("") { "%02x".format(it) }
    private fun isZip(d: ByteArray) = d.size >= 4 && d[0].toInt() == 0x50 && d[1].toInt() == 0x4B &&
        d[2].toInt() == 0x03 && d[3].toInt() == 0x04
    private fun isRccb(d: ByteArray) = d.size >= 4 && String(d, 0, 4, Charsets.US_ASCII) == "RCCB"

    /** Проверка конфигурации: .rcfgx (ZIP с XML ScanBoardProperty) или сырой RCCB (длина+контр.сумма). */
    fun inspectRcfg(data: ByteArray): RcfgFile {
        if (data.isEmpty()) throw CardOpException("файл пустой")
        if (data.size > MAX_FILE)
            throw CardOpException("файл слишком большой: ${data.size} байт")
        val md5 = hex("MD5", data); val sha = hex("SHA-256", data)
        if (isRccb(data)) {
            if (data.size < RCCB_HEADER) throw CardOpException("RCCB: файл короче заголовка")
            // The 32-bit value at offset 4 may equal either the whole file size or the payload
            // size. For a 1,088-byte file, both 1088 and 1024 pass.
            val length = Taurus.u32(data, 4)
            if (length != data.size.toLong() && length != (data.size - RCCB_HEADER).toLong())
                throw CardOpException("RCCB: длина в заголовке $length != размер файла ${data.size}")
            // Starts at 0x5555, adds each payload byte as unsigned and keeps the low 16 bits. For
            // payload FF 01: 0x5555+0xFF=0x5654, then 0x5655. The result must equal the 16-bit
            // value at offset 8.
            var cksum = 0x5555
            for (i in RCCB_HEADER until data.size) cksum = (cksum + (data[i].toInt() and 0xFF)) and 0xFFFF
            if (cksum != Taurus.u16(data, 8))
                throw CardOpException("RCCB: неверная контрольная сумма")
            return RcfgFile(CardReadback.FORMAT_RCCB, ".bin", md5, sha, emptyList(), "")
        }
        if (!isZip(data))
            throw CardOpException("формат файла не распознан: нужен .rcfgx (сохранённый NovaLCT) или RCCB .bin; старый .rcfg пересохраните в NovaLCT как .rcfgx")
        // Only .xml entries are unpacked. The BOM is stripped so that the regex matches that
        // follow see the XML text from its first character.
        val xmls = unzip(data) { it.lowercase().endsWith(".xml") }.values
            .map { String(it, Charsets.UTF_8).removePrefix(BOM) }
        val rcfgxXml = xmls.firstOrNull {
            // Only the first 4096 characters of each XML are searched, and the first match wins.
            // The [\s>] stops longer element names that start with ScanBoardProperty from
            // matching.
            Regex("""<ScanBoardProperty[\s>]""").containsMatchIn(it.take(4096))
        } ?: throw CardOpException("в архиве нет конфигурации приёмной карты (ScanBoardProperty) — это не .rcfgx")
        // Empty names are dropped, but duplicates are kept.
        val names = Regex("""<ScanBoardName>([^<]*)</ScanBoardName>""")
            .findAll(rcfgxXml).map { it.groupValues[1].trim() }.filter { it.isNotEmpty() }.toList()
        val version = Regex("""<RCFGXVersion>([^<]*)</RCFGXVersion>""")
            .find(rcfgxXml)?.groupValues?.get(1)?.trim().orEmpty()
        return RcfgFile("rcfgx", ".rcfgx", md5, sha, names, version)
    }

    private val BOM = "\uFEFF"

    fun inspectFirmware(data: ByteArray): FirmwareFile {
        if (data.isEmpty()) throw CardOpException("файл пустой")
        if (data.size > MAX_FILE)
            throw CardOpException("файл прошивки слишком большой: ${data.size} байт")
        if (!isZip(data)) throw CardOpException("это не ZIP-пакет прошивки NovaStar")
        val allNames = mutableListOf<String>()
        // allNames receives every file entry, but only Config.xml and .ini entries are actually
        // unpacked.
        val wanted = unzip(data, allNames) { name ->
            val base = name.substringAfterLast('/').lowercase()
            base == "config.xml" || base.endsWith(".ini")
        }
        // Lowercase base names, so a listed file is found whatever folder it sits in.
        val shortNames = allNames.map { it.substringAfterLast('/').lowercase() }.toSet()
        val config = wanted.entries.firstOrNull {
            it.key.substringAfterLast('/').lowercase() == "config.xml"
        } ?: throw CardOpException("в пакете нет Config.xml — это не прошивка NovaStar")
        val configXml = String(config.value, Charsets.UTF_8).removePrefix(BOM)
        // Takes the first .ini in archive order. If there is none, this is an empty string.
        val iniText = wanted.entries.firstOrNull { it.key.lowercase().endsWith(".ini") }
            ?.value?.let { String(it, Charsets.UTF_8) }.orEmpty()
        if ("<DataPackage" !in configXml)
            throw CardOpException("Config.xml без <DataPackage> — это не прошивка NovaStar")
        val deviceType = tag(configXml, "DeviceTypes")
        if (deviceType != "Scanner")
            throw CardOpException("пакет не для приёмных карт (DeviceTypes=$deviceType)")
        // A missing or non-numeric ModuleID becomes 0, which the check below rejects.
        val moduleId = tag(configXml, "ModuleID")?.toIntOrNull() ?: 0
        // The lazy match with DOT_MATCHES_ALL takes each multi-line FileInfo block separately.
        // Blocks that lack a label or a file name are skipped.
        val packageFiles = Regex("""<FileInfo>(.*?)</FileInfo>""", RegexOption.DOT_MATCHES_ALL)
            .findAll(configXml).mapNotNull { match ->
                val body = match.groupValues[1]
                val label = tag(body, "FileLabel") ?: ""
                val fileName = tag(body, "FileName") ?: ""
                if (label.isEmpty() || fileName.isEmpty()) null else linkedMapOf(
                    "label" to label, "filename" to fileName, "version" to tag(body, "Version"))
            }.toList()
        if (moduleId <= 0 || packageFiles.isEmpty())
            throw CardOpException("в Config.xml нет модели карты (ModuleID) или списка файлов")
        for (f in packageFiles) {
            // The !! cannot fail, because blocks without a filename were dropped. "fw\App.BIN"
            // becomes "app.bin".
            val short = f["filename"]!!.replace('\\', '/').substringAfterLast('/').lowercase()
            if (short !in shortNames)
                throw CardOpException("в пакете нет файла ${f["filename"]}")
        }
        // Falls back to a JSON-style "Type": "..." pair in the .ini text when Config.xml has no
        // non-empty Type.
        val model = tag(configXml, "Type")?.takeIf { it.isNotEmpty() }
            ?: Regex("""\"Type\"\s*:\s*\"([^\"]*)\"""").find(iniText)?.groupValues?.get(1).orEmpty()
        // tag returns the first <Version> anywhere in Config.xml.
        val version = tag(configXml, "Version").orEmpty()
        return FirmwareFile(moduleId, version, model, hex("SHA-256", data), packageFiles)
    }

    /**
     * Takes only the first occurrence, with trimmed text and no '<' inside. An element that has
     * nested tags yields null.
     */
    private fun tag(xml: String, name: String): String? =
        Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1)?.trim()

    /** (полный путь, данные) записей ZIP, имя которых проходит [want]; [allNames] — все имена. */
    private fun unzip(
        data: ByteArray,
        allNames: MutableList<String>? = null,
        want: (String) -> Boolean,
    ): Map<String, ByteArray> {
        // Insertion order follows the archive, so callers' firstOrNull picks the earliest matching
        // entry. A repeated name overwrites the earlier data.
        val result = LinkedHashMap<String, ByteArray>()
        var unpackedTotal = 0L
        try {
            ZipInputStream(ByteArrayInputStream(data)).use { zis ->
                while (true) {
                    val entry = zis.nextEntry ?: break
                    if (entry.isDirectory) continue
                    val fullName = entry.name.replace('\\', '/')
                    allNames?.add(fullName)
                    if (!want(fullName)) continue
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(16 * 1024)
                    while (true) {
                        val n = zis.read(chunk)
                        if (n < 0) break
                        // The total is shared across all wanted entries, not kept per entry. It is
                        // checked before writing, so the read stops on the first chunk that
                        // crosses the limit.
                        unpackedTotal += n.toLong()
                        if (unpackedTotal > MAX_FILE)
                            throw CardOpException("архив распаковывается слишком большим")
                        buffer.write(chunk, 0, n)
                    }
                    result[fullName] = buffer.toByteArray()
                }
            }
        } catch (e: CardOpException) {
            // Rethrown unchanged so that the size-limit error is not reported as a damaged
            // archive.
            throw e
        } catch (e: Exception) {
            // Any other failure while reading the ZIP is wrapped, using the message or, if there
            // is none, the exception class name.
            throw CardOpException("повреждённый архив: ${e.message ?: e.javaClass.simpleName}")
        }
        return result
    }

    /** Нормализация имени модели: только латиница/цифры, верхний регистр. */
    fun normModel(name: String?): String =
        (name ?: "").uppercase().replace(Regex("[^0-9A-Z]"), "")

    /** Конфликт, если ни одно имя файла конфигурации не относится к модели карты. */
    fun modelConflict(fileModels: List<String>, cardModel: String?): Boolean {
        // "A8s-N" normalises to "A8SN".
        val norm = normModel(cardModel)
        val files = fileModels.map { normModel(it) }.filter { it.isNotEmpty() }
        // If either side is empty after normalising, there is nothing to compare, so no conflict
        // is reported.
        if (norm.isEmpty() || files.isEmpty()) return false
        // A match is equality or containment in either direction. A file model "A8S" matches the
        // card "A8SN", so there is no conflict.
        return files.none { it == norm || it.contains(norm) || norm.contains(it) }
    }

    /**
     * Маппинг JSON-списка целей в пары (порт, индекс); порт в результате с 0.
     * null на входе = null на выходе. Строго: port с 1, index с 0.
     */
    fun targetsFromCloud(v: Any?): List<Pair<Int, Int>>? {
        // null means no targets were given. An empty list instead produces an empty result.
        if (v == null) return null
        val arr = v as? List<*>
            ?: throw CardOpException("targets: нужен список или null")
        val out = mutableListOf<Pair<Int, Int>>()
        for (t in arr) {
            val d = t as? Map<*, *>
                ?: throw CardOpException("targets: неверная карта $t")
            val portV = d["port"]; val idxV = d["index"]
            // Both values must pass JsonValues.isJsonInt before conversion.
            if (!JsonValues.isJsonInt(portV) || !JsonValues.isJsonInt(idxV)) {
                throw CardOpException("targets: неверная карта $t")
            }
            val port = JsonValues.int(portV); val idx = JsonValues.int(idxV)
            if (port < 1 || idx < 0)
                throw CardOpException("targets: port с 1, index с 0: $t")
            // Converts the port to 0-based: {port: 2, index: 5} becomes (1, 5).
            out.add(Pair(port - 1, idx))
        }
        return out
    }
}
