/*
 * Opens password-protected sessions to a controller and detects a controller, returning null when
 * none is found. It also reports whether the management port is open.
 */
package com.brirenix.android.controller

import java.io.IOException
import java.net.SocketException

/** Соединение с контроллером. */
interface ControllerConnector {
    @Throws(TaurusException::class, IOException::class, InterruptedException::class)
    fun open(info: PlayerInfo, password: String): ControllerSession

    @Throws(SocketException::class)
    fun detect(): PlayerInfo?
    fun managementPortOpen(): Boolean
}
