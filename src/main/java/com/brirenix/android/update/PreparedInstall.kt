package com.brirenix.android.update

/**
 * Ready handle for one installation: either a readiness error (not started, show it), or the fire
 * function with a status description.
 */
class PreparedInstall(
    /** Non-null = the installer refused even to start. */
    val error: String?,
    /** What the user will see in the status. */
    val message: String = "",
    /** Hands the APK to the OS/service. May throw TaurusException. */
    val fire: () -> Unit = {},
)
