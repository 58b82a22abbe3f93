package com.brirenix.android.controller

import android.annotation.SuppressLint
import com.brirenix.android.core.Json

/**
 * Receive-card backup layout: the parameter blocks that make up a backup
 * config, the built-in support list of known module ids, and the
 * rc_config.json that combines the two.
 */
object CardBackup {

    /** Backup-config blocks as (address, length) pairs, listed under config id 1. */
    val BLOCKS = listOf(
        "02000000" to 512, "03000000" to -1, "04000000" to -1, "03004000" to 4096, "05000000" to 2048,
        "06000000" to 1024, "0E000000" to 4096, "0F000000" to 2048, "10000000" to 4096,
        "1A000000" to 256, "03000800" to 2048, "1B000000" to 2048, "28000000" to 256,
        "03002000" to 4096, "1c000000" to 512, "21000000" to 2048, "22000000" to 2048,
        "23000000" to 2048, "2a000000" to 4096, "33100000" to 12288, "33200000" to 12288,
        "12000000" to 96, "11000000" to 2048, "13000000" to 1280, "24000000" to 1024,
        "26000000" to 256,
    )

    /** (moduleId, minVersion, name) of the built-in supported models. */
    val NOVA_SUPPORT = listOf(
        Supported(0x4506, "4.6.0.0", "A4s"),
        Supported(0x4508, "4.6.0.0", "A5s"),
        Supported(0x4621, "0.0.0.0", "A5sPlus"),
        Supported(0x4623, "0.0.0.0", "A5sPlus-N"),
        Supported(0x450a, "4.6.0.0", "A7s"),
        Supported(0x4622, "0.0.0.0", "A7sPlus"),
        Supported(0x4509, "4.6.0.0", "A8s"),
        Supported(0x4528, "0.0.0.0", "A8s-N"),
        Supported(0x452a, "4.6.0.0", "A10sPlus"),
        Supported(0x4802, "0.0.0.0", "A10sPro"),
        Supported(0x4654, "0.0.0.0", "DH7508"),
        Supported(0x4650, "0.0.0.0", "DH7512"),
        Supported(0x4655, "0.0.0.0", "DH7512"),
        Supported(0x4652, "0.0.0.0", "DH7516"),
        Supported(0x4651, "0.0.0.0", "DH3208"),
        Supported(0x4656, "0.0.0.0", "DH7516-N"),
        Supported(0x4657, "0.0.0.0", "DH7516-S"),
        Supported(0x4521, "0.0.0.0", "DH426"),
        Supported(0x4519, "0.0.0.0", "DH436"),
        Supported(0x4519, "0.0.0.0", "MRV226"),
        Supported(0x4519, "0.0.0.0", "DH226"),
        Supported(0x4512, "4.6.0.0", "X300-1"),
        Supported(0x4681, "4.6.0.0", "X700-1"),
        Supported(0x4654, "0.0.0.0", "MRV208-1"),
        Supported(0x4519, "4.6.0.0", "MRV266"),
        Supported(0x4519, "4.6.0.0", "MRV266-1"),
        Supported(0x450f, "4.6.0.0", "MRV316"),
        Supported(0x4510, "0.0.0.0", "MRV328"),
        Supported(0x4650, "0.0.0.0", "MRV412"),
        Supported(0x4653, "4.6.0.0", "MRV416"),
        Supported(0x4817, "0.0.0.0", "NV7512"),
        Supported(0x4301, "0.0.0.0", "MRV336"),
        Supported(0x9646, "0.0.0.0", "TCC80"),
        Supported(0x9647, "0.0.0.0", "N4H"),
        Supported(0x9637, "0.0.0.0", "TCC160"),
        Supported(0x9643, "0.0.0.0", "TN65"),
    )

    /**
     * moduleId is compared by value in isNovaListed; minVersion and name are copied into the JSON
     * as written.
     */
    data class Supported(val moduleId: Int, val minVersion: String, val name: String)

    /** Whether [modelId] is already covered by the built-in support list. */
    fun isNovaListed(modelId: Int): Boolean = NOVA_SUPPORT.any { it.moduleId == modelId }

    /**
     * Full rc_config.json: the built-in NOVA_SUPPORT list plus every [extra]
     * module id not already on it (named "model-<id>" when no name is given),
     * each with config id 1, and the block list as config 1.
     */
    fun rcConfigJson(extra: Map<Int, String?>): ByteArray {
        // Built-in entries come first in list order; extra ids follow in the map's iteration
        // order. Duplicate moduleIds within NOVA_SUPPORT, such as 0x4519 under several names, are
        // all emitted.
        val support = NOVA_SUPPORT.map {
            linkedMapOf<String, Any>(
                "configId" to 1, "minVersion" to it.minVersion,
                "moduleId" to it.moduleId, "productName" to it.name,
            )
        } + extra.filterKeys { !isNovaListed(it) }.map { (id, name) ->
            linkedMapOf<String, Any>("configId" to 1, "minVersion" to "0.0.0.0", "moduleId" to id, "productName" to (name ?: "model-$id"))
        }
        // Every block is emitted as given, so an address keeps its original case and a length of
        // -1 passes through unchanged.
        val config = BLOCKS.map { (addr, len) -> linkedMapOf<String, Any>("address" to addr, "length" to len) }
        // Every support entry and the single config share id 1, so they must stay in step if the
        // config id changes.
        val json = linkedMapOf<String, Any>(
            "configs" to listOf(linkedMapOf<String, Any>("id" to 1, "config" to config)),
            "version" to "1.2",
            "support" to support,
        )
        // Json.encode keeps the LinkedHashMap order, so keys come out as written: configs,
        // version, support, and within each entry the order given here.
        return Json.encode(json).toByteArray()
    }

    // ---- SD layout ---------------------------------------------------

    /** Backup message types: start (3) and progress (5). */
    const val BACKUP_TYPE = 3
    /**
     * These values are sent as message type codes, so changing them changes what the controller
     * receives.
     */
    const val PROGRESS_TYPE = 5

    /**
     * The path is fixed on the controller, so the external-storage path lint warning is suppressed
     * here rather than resolved through an API.
     */
    @SuppressLint("SdCardPath")
    const val BACKUP_DIR = "/sdcard/nova/viplex_terminal/receive_card/backup"

    /** Path where the generated rc_config.json is staged on the controller. */
    const val RC_CONFIG_REMOTE = "/sdcard/brirenix/rc_config_backup.json"

    /** Backup file name: 0-<port>-<index>.bin. */
    fun backupFileName(port: Int, index: Int): String = "0-$port-$index.bin"

    /** Data of the first record at address 0x02000000 holding at least
     *  512 bytes, or null when there is none. */
    fun paramTable(records: List<CardReadback.Record>): ByteArray? =
        records.find { it.address == CardReadback.PARAM_BASE && it.data.size >= CardReadback.PARAM_LEN }?.data
}
