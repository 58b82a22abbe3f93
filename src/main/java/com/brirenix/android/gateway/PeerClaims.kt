package com.brirenix.android.gateway

/** iss — кто выдал, aud — для какого устройства, sn — контроллер, exp — срок действия. */
data class PeerClaims(val iss: String, val aud: String, val sn: String, val exp: Long)
