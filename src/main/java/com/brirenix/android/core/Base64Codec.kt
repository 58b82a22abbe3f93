package com.brirenix.android.core

import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/** String ↔ bytes Base64 helpers backed by okio's [ByteString], so only the
 *  String-vs-bytes adaptation lives here. */
internal object Base64Codec {
    /** Standard alphabet with `=` padding. */
    fun encode(data: ByteArray): String = data.toByteString().base64()

    /** URL-safe (`-`/`_`) without padding. */
    fun encodeUrl(data: ByteArray): String = data.toByteString().base64Url().trimEnd('=')

    /** Decodes whitespace-trimmed base64; blank input gives an empty array, malformed input null. */
    fun decode(text: String): ByteArray? {
        // Surrounding whitespace is dropped first, so a whitespace-only string counts as blank.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ByteArray(0)
        // okio returns null on characters outside the alphabet, which becomes the malformed-input
        // null.
        return trimmed.decodeBase64()?.toByteArray()
    }
}
