/*
 * Holds an interface name with one address and whether it is IPv6.
 */
package com.brirenix.android.core

data class NetAddress(
    val iface: String,
    val address: String,
    val ipv6: Boolean,
)
