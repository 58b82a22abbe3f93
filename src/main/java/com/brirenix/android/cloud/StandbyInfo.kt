package com.brirenix.android.cloud

/**
 * Состояние ожидания плеера. Причина берётся из `standby` (reason + screen_name),
 * имя источника из `content_device_name` или `content_device.name`.
 */
data class StandbyInfo(
    val reason: String,
    val screenName: String?,
    val contentDeviceName: String?,
) {
    /** Текст слоя ожидания. */
    val text: String
        get() {
            val cause = when {
                // An explicit reason takes priority over the content-device name, and a blank
                // reason counts as absent.
                reason.isNotEmpty() -> reason
                contentDeviceName != null ->
                    "изображение на экран выводит «$contentDeviceName»"
                else -> "этот плеер сейчас не показывает контент экрана"
            }
            return "ожидание: $cause"
        }

    companion object {
        /**
         * null, когда в назначении нет признаков standby: ни блока `standby`,
         * ни content_role=standby.
         */
        fun fromManifest(o: Map<String, Any?>): StandbyInfo? {
            val standby = o["standby"] as? Map<String, Any?>
            val role = o["content_role"]?.toString()?.trim()?.lowercase()
            // Either signal alone is enough: a standby block without a role, or the role without a
            // block.
            if (standby == null && role != "standby") return null
            // The flat content_device_name takes precedence over the nested content_device.name.
            val contentName = str(o["content_device_name"])
                ?: str((o["content_device"] as? Map<String, Any?>)?.get("name"))
            return StandbyInfo(
                str(standby?.get("reason")) ?: "",
                str(standby?.get("screen_name")),
                contentName,
            )
        }

        /**
         * Blank or whitespace-only values become null, so the fallbacks above apply.
         */
        private fun str(v: Any?): String? = v?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    }
}
