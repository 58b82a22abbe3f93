/*
 * Controller record. toMap always reports local transport and ownership, with keys in insertion
 * order.
 */
package com.brirenix.android.gateway

data class GwController(
    val sn: String,
    val model: String
) {
    fun toMap(): Map<String, Any> = linkedMapOf(
        "sn" to sn,
        "model" to model,
        "transport" to "local",
        "owner" to true
    )
}
