package com.brirenix.android.cloud

/**
 * Возможности бэкенда управления контроллером.
 */
data class ControllerCaps(
    val capabilities: List<String> = emptyList(),
    val canReboot: Boolean = false,
    val present: Boolean = false,
)
