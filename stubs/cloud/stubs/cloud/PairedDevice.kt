// Stand-in for the cloud server: one device paired by a code.
package stubs.cloud

/** A paired device: the server's [id] and [name] for it and its bearer [token]. */
data class PairedDevice(val id: String, val name: String, val token: String)
