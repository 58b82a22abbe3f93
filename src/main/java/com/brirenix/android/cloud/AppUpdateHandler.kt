package com.brirenix.android.cloud

/** Handles the app-update command and sends its outcome through [reply]. */
interface AppUpdateHandler {
    /**
     * The outcome goes through reply rather than a return value, so a handler may reply after an
     * asynchronous download.
     */
    fun handle(command: ServerMessage.Command, reply: (DeviceMessage) -> Unit)
}
