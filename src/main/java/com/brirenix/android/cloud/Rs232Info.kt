package com.brirenix.android.cloud

/**
 * Параметры `display.rs232` манифеста.
 *
 * [available] — `false` приходит только как явная установка `available=false`;
 * `{via:"pc"}` без `available` трактуется как true.
 * [via] — всегда `"pc"` (иное значение → совета нет).
 * [deviceName] — непустое имя устройства, если задано.
 */
data class Rs232Info(
    val available: Boolean,
    val via: String?,
    val deviceName: String? = null,
) {
    /**
     * The via key is always written, even when via is null.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf<String, Any?>().apply {
        put("available", available)
        put("via", via)
        if (deviceName != null) put("device_name", deviceName)
    }

    companion object {
        val NONE = Rs232Info(false, null)

        fun fromManifest(display: Any?): Rs232Info {
            // A missing or non-map display or rs232 gives NONE.
            val rs = (display as? Map<*, *>)?.get("rs232") as? Map<*, *> ?: return NONE
            // A missing via gives NONE, and via is matched with case and surrounding spaces
            // ignored.
            val via = rs["via"]?.toString()?.trim()?.lowercase() ?: return NONE
            if (via != "pc") return NONE                  // иное значение via → совета нет
            // Only a Boolean false turns it off; the string "false" or a missing key still counts
            // as available.
            if (rs["available"] == false) return NONE     // {via:"pc", available:false} = нет ожидания
            // A blank device name becomes null, so device_name is left out of toMap.
            val name = rs["device_name"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            return Rs232Info(true, via, name)
        }
    }
}
