package com.brirenix.android.admin

/**
 * What the owner status means to the rest of the app: which capabilities and visuals are
 * guaranteed after the device policy has been applied.
 */
data class OwnerState(
    val deviceOwner: Boolean,
    val sdk: Int,
    val kiosk: Boolean,
    val launcher: Boolean,
    val lockTask: Boolean = false,
) {
    /** A guaranteed reboot exists only with a Device Owner (API 24+). */
    val canReboot: Boolean get() = deviceOwner && sdk >= 24

    /** A lock-down visual is guaranteed only when our policies hold the device. */
    val frontGuaranteed: Boolean get() = deviceOwner && (launcher || kiosk)

    /** Owner fields reported by the app; each flag counts only while the app is Device Owner. */
    fun appFields(): Map<String, Any> = linkedMapOf(
        "device_owner" to deviceOwner,
        "kiosk" to (deviceOwner && kiosk),
        "launcher" to (deviceOwner && launcher),
        "lock_task" to (deviceOwner && lockTask),
    )

    /**
     * CAP_DEVICE_REBOOT names the capability that canReboot guards.
     */
    companion object {
        const val CAP_DEVICE_REBOOT = "device_reboot"

        // No owner, sdk 0: every derived flag and every field in appFields() is false.
        val NONE = OwnerState(false, 0, false, false, false)
    }
}
