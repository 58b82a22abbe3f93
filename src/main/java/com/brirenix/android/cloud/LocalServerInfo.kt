package com.brirenix.android.cloud

/**
 * What this device knows about its own local server install. [url] is the server's base
 * URL; [sameDevice] records whether the server runs on this same device.
 */
data class LocalServerInfo(
    val url: String,
    val sameDevice: Boolean,
    /** Friendly display name of the server. May be empty. */
    val name: String,
    /** Whether the server's one-time setup has been completed. */
    val setupDone: Boolean,
    /** The setup code, or null when not known. */
    val setupCode: String? = null,
    /** The server version, or null if unknown. */
    val version: String? = null,
)
