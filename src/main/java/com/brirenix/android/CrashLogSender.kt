/*
 * Sends a level and message to the agent client as DeviceMessage.Log, returning send's result.
 */
package com.brirenix.android

import com.brirenix.android.cloud.DeviceMessage

internal class CrashLogSender(private val app: BrireNixApp) : (String, String) -> Boolean {
  override fun invoke(level: String, msg: String): Boolean =
      app.agent.client.send(DeviceMessage.Log(level, msg))
}
