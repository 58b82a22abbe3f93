/*
 * Reboot action that does nothing, for places that require a reboot callback.
 */
package com.brirenix.android.controller

internal object RebootNoOp : () -> Unit {
    override fun invoke() {}
}
