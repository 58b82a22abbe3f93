/*
 * Builds a reboot action from player info and password, run later.
 */
package com.brirenix.android.controller

interface TaurusRebootRequest {
    fun prepare(info: PlayerInfo, password: String): () -> Unit
}
