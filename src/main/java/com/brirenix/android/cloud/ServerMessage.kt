package com.brirenix.android.cloud

/** Server -> client messages. */
sealed class ServerMessage {
    data class Welcome(
        val serverTime: Double?,
        val serverVersion: String?,
        val deviceId: String?,
        val deviceName: String?,
        val manifestVersion: Int,
        val manifestUrl: String?,
        val statusIntervalSec: Int,
        val screenshotMaxBytes: Int,
    ) : ServerMessage()

    data class Command(
        val id: String,
        val command: String,
        val args: Map<String, Any?>,
        val ts: Double?,
    ) : ServerMessage() {
        /** Reads an arg as an Int from a number or a numeric string; null otherwise. */
        fun intArg(name: String): Int? = when (val v = args[name]) {
            is Number -> v.toInt()
            is String -> v.trim().toDoubleOrNull()?.toInt()
            else -> null
        }
    }

    data class ContentUpdate(val version: Int, val manifestUrl: String?) : ServerMessage()
    data class Pong(val ts: Double?) : ServerMessage()
    data class Error(val code: String, val message: String) : ServerMessage()
    /**
     * Keeps the raw type so messages the client does not recognise can be logged rather than
     * rejected.
     */
    data class Unknown(val type: String) : ServerMessage()

    /** Time-sync reply: t0 plus the server clock in ms. */
    data class TimeSync(val t0: Long, val serverMs: Long) : ServerMessage()

    /** Play-log acknowledgement up to [seq]. */
    data class PlayLogAck(val seq: Long) : ServerMessage()
}
