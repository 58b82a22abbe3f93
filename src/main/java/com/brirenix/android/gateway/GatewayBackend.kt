package com.brirenix.android.gateway

/** Источник данных и исполнитель операций для шлюза. */
interface GatewayBackend {

    fun deviceId(): String

    /** Дополнительные ID устройства помимо [deviceId]. */
    fun deviceAliases(): List<String> = emptyList()

    fun controllers(): List<GwController>

    fun supports(op: String): Boolean

    fun execute(op: String, args: Map<String, Any?>, requestId: String?): GwOutcome
}
