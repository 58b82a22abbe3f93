package com.brirenix.android.cloud

/** A prepared reboot: [fire] carries it out (a no-op by default); [error] is
 *  non-null when it could not be prepared. */
class PreparedReboot(
    val error: String?,
    val message: String = "",
    val fire: () -> Unit = {},
)
