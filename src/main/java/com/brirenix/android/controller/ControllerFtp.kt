/*
 * Uploads and downloads byte arrays to paths on a controller, given the host, password and port.
 * Real forwards both calls unchanged to TaurusFtp. Other implementations can stand in behind this
 * interface.
 */
package com.brirenix.android.controller

/** FTP-обмен с контроллером. */
interface ControllerFtp {
    @Throws(CardOpException::class)
    fun upload(host: String, password: String, remotePath: String, data: ByteArray, port: Int)

    @Throws(CardOpException::class)
    fun download(host: String, password: String, remotePath: String, port: Int): ByteArray

    /**
     * A singleton with no state, so every failure comes from TaurusFtp as a CardOpException.
     */
    object Real : ControllerFtp {
        @Throws(CardOpException::class)
        override fun upload(host: String, password: String, remotePath: String, data: ByteArray, port: Int) =
            TaurusFtp.upload(host, password, remotePath, data, port)

        @Throws(CardOpException::class)
        override fun download(host: String, password: String, remotePath: String, port: Int): ByteArray =
            TaurusFtp.download(host, password, remotePath, port)
    }
}
