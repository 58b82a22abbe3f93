/*
 * Backs up one receiver card's parameters through a controller. It makes sure an rc_config JSON
 * listing the seen models is on the controller by FTP, sends request 46/3/4 and polls 46/5/5 until
 * the timeout. It then re-reads the status and downloads the backup file by FTP. The FTP password
 * and the model list stay in the session between backup calls. The downloaded file is checked
 * against any reported md5, inspected and parsed into records, which must contain a parameter
 * table.
 */
package com.brirenix.android.controller

import com.brirenix.android.core.OpTrace

/**
 * Резервное копирование параметров карт приёма через контроллер: выкладывает
 * rc_config по FTP, запрашивает копию (46/3/4), ждёт её опросом (46/5/5) и
 * скачивает файл копии с контроллера по FTP.
 */
class CardBackupSession(
    private val requester: TaurusRequester,
    private val host: String,
    private val ftpPort: Int,
    private val log: (String, String) -> Unit,
    private val ftp: ControllerFtp = ControllerFtp.Real,
    private val cardTimeoutMs: Long = 300_000L,
    private val pollIntervalMs: Long = 5_000L,
) {
    /**
     * Stays null until password() gets a non-empty reply, then is reused for every FTP call.
     */
    private var password: String? = null
    private var configUploaded = false
    /**
     * Model ids seen in this session, in insertion order; a null modelId is never added.
     */
    private val models = linkedMapOf<Int, String?>()

    /** Файл резервной копии карты и разобранные из него блоки. */
    class Backup(
        val data: ByteArray,
        val records: List<CardReadback.Record>,
        val modelId: Int?,
        val novaListed: Boolean,
        val path: String,
    )

    /**
     * If the 18/1/5 reply has a missing, non-string or empty "password", this throws
     * CardOpException and leaves the cache null, so the next call asks again.
     */
    private fun password(): String =
        password ?: (JsonValues.map(requester.request(18, 1, 5))["password"] as? String)
            ?.takeIf { it.isNotEmpty() }?.also { password = it }
            ?: throw CardOpException("контроллер не выдал пароль FTP")

    private fun ensureConfig(modelId: Int?, model: String?) {
        val fresh = modelId != null && modelId !in models
        if (fresh) models[modelId] = model
        // Example: the first call with id 7 uploads, a second call with 7 returns here, and a new
        // id 9 uploads unless isNovaListed(9); a null id uploads only if nothing was uploaded yet.
        if (configUploaded && (!fresh || CardBackup.isNovaListed(modelId))) return
        ftp.upload(host, password(),
            CardBackup.RC_CONFIG_REMOTE,
            CardBackup.rcConfigJson(models), ftpPort)
        // Set only after upload returns, so a failed upload is retried on the next call.
        configUploaded = true
    }

    /** Делает резервную копию одной карты; [modelId]/[model] попадают в rc_config. */
    fun backup(port: Int, index: Int, modelId: Int?, model: String?): Backup {
        val label = "port ${port + 1} idx $index"
        OpTrace.put("BrireNix.cards", "$label: rc_config (modelId $modelId $model)",
            "step" to "rc_config", "card" to label)
        ensureConfig(modelId, model)

        // Elapsed time is shown in whole seconds by integer division, e.g. 12 500 ms gives 12 s.
        val start = System.currentTimeMillis()
        OpTrace.put("BrireNix.cards", "$label: backup request 0x2e/3/4", "step" to "backup")
        var done: Map<String, Any?>? = null
        requester.requestPolling(
            46, 3, 4,
            linkedMapOf(
                "rcParamBackUpList" to listOf(linkedMapOf<String, Any?>(
                    "portIndex" to port, "connectedIndex" to index)),
                "requestTimes" to 1,
                "resolvePath" to TaurusFtp.devicePath(
                    CardBackup.RC_CONFIG_REMOTE),
                "resolveType" to 2,
                "solidityRequired" to false),
            cardTimeoutMs,
            PollSpec(46, 5, 5),
            pollIntervalMs,
        ) { reply ->
            val answer = JsonValues.map(reply)
            // статус 1 — копия готова; ответ запоминаем на случай, если
            // итоговый запрос статуса ещё не покажет готовность
            if (JsonValues.intOrNull(answer["status"]) == 1) done = answer
            OpTrace.put("BrireNix.cards", "$label: backup progress status=${answer["status"]} " +
                "${(System.currentTimeMillis() - start) / 1000} s",
                "backup_status" to answer["status"])
        }
        OpTrace.put("BrireNix.cards", "$label: backup answered after " +
            "${(System.currentTimeMillis() - start) / 1000} s", "step" to "backup_result")

        // свежий статус 46/5/5; если он не 1, берём готовый ответ из опроса, когда он был
        val status = JsonValues.map(requester.request(46, 5, 5))
            .let { fresh -> fresh.takeIf { JsonValues.intOrNull(it["status"]) == 1 } ?: done ?: fresh }
        // Status 3 is the failure case; errorMsg is appended only when it is not blank.
        if (JsonValues.intOrNull(status["status"]) == 3) {
            val reason = (status["errorMsg"] as? String)?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ""
            throw CardOpException("контроллер не сделал резервную копию$reason")
        }

        val fileName = CardBackup.backupFileName(port, index)
        // Picks the backupFiles entry whose name after the last '/' equals the expected file name;
        // with no match the path falls back to BACKUP_DIR and the md5 check below is skipped.
        val slot = JsonValues.list(status["backupFiles"])
            .map { JsonValues.map(it) }
            .firstOrNull { (it["filePath"] as? String)?.substringAfterLast('/') == fileName }
        val filePath = slot?.get("filePath") as? String
            ?: "${CardBackup.BACKUP_DIR}/$fileName"
        OpTrace.put("BrireNix.cards", "$label: ftp download $filePath",
            "step" to "ftp_download")
        val data = ftp.download(host, password(), filePath, ftpPort)
        OpTrace.put("BrireNix.cards", "$label: file ${data.size} B md5 " +
            CardFiles.hex("MD5", data).take(12), "file_size" to data.size)
        val md5 = slot?.get("md5") as? String
        // The reported md5 is lowercased before it is compared with the locally computed MD5 hex.
        if (md5 != null && md5.lowercase() != CardFiles.hex("MD5", data)) {
            throw CardOpException("md5 файла резервной копии не совпал")
        }
        CardFiles.inspectRcfg(data)

        val records = CardReadback.parseRccb(data)
        // Only whether paramTable returns null is used; a null result rejects the backup.
        CardBackup.paramTable(records)
            ?: throw CardOpException("в резервной копии нет таблицы параметров карты")
        // Port and index are shown 1-based here.
        log("info", "резервная копия карты выход ${port + 1} №${index + 1}: " +
            "${data.size} байт, ${records.size} блоков, " +
            "${(System.currentTimeMillis() - start) / 1000} с")
        // A null modelId gives novaListed false without asking isNovaListed.
        return Backup(data, records, modelId, modelId != null && CardBackup.isNovaListed(modelId), filePath)
    }
}
