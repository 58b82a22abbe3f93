/*
 * Holds a pairing code awaiting completion as three newline-joined fields; decode yields null for
 * any other shape, including the empty string.
 */
package com.brirenix.android.admin

data class PendingPair(val server: String, val code: String, val sinceMs: Long) {
    fun encode(): String = "$server\n$code\n$sinceMs"

    companion object {
        fun decode(s: String): PendingPair? {
            val p = s.split('\n')
            if (p.size != 3 || p[0].isEmpty() || p[1].isEmpty()) return null
            return PendingPair(p[0], p[1], p[2].toLongOrNull() ?: return null)
        }
    }
}
