/*
 * Supplies ControllerPollConfig.DEFAULT as a function, so callers can pass a different
 * configuration instead.
 */
package com.brirenix.android.controller

import com.brirenix.android.cloud.ControllerPollConfig

internal object DefaultPollConfig : () -> ControllerPollConfig {
    override fun invoke(): ControllerPollConfig = ControllerPollConfig.DEFAULT
}
