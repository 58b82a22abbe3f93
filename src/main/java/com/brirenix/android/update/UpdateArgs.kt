/*
 * Parses an untyped args map into an UpdateArgs, returning either the object with a null reason or
 * null with a reason message. Fields are trimmed and checked in order, stopping at the first
 * failure. The filename is derived last, from an explicit name, the URL's final path segment, or a
 * version-based default.
 */
package com.brirenix.android.update

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Validated, typed view of an update command's `args`.
 */
data class UpdateArgs(
    val product: String,
    val version: String,
    val url: String,
    val sha256: String,
    val size: Long,
    /** Safe local filename, always ends with .apk. */
    val filename: String,
) {
    companion object {
        private val SHA = Regex("^[0-9a-f]{64}$")
        private val UNSAFE = Regex("[^A-Za-z0-9._-]")

        /**
         * Parses and validates an `args` map. Returns null + a reason on bad input.
         */
        fun fromArgs(args: Map<String, Any?>): Pair<UpdateArgs?, String?> {
            val product = args["product"]?.toString()?.trim().orEmpty()
            if (product.isEmpty()) return null to "args.product обязателен"
            val version = args["version"]?.toString()?.trim().orEmpty()
            if (AppVersion.parse(version) == null) return null to "args.version неверная (нужно a.b.c)"
            val url = args["url"]?.toString()?.trim().orEmpty()
            val parsedUrl = url.toHttpUrlOrNull() ?: return null to "args.url неверный"
            // Input is lowercased before matching, so uppercase hex digests still pass the
            // 64-character check.
            val sha = args["sha256"]?.toString()?.trim()?.lowercase()?.takeIf { SHA.matches(it) }
                ?: return null to "args.sha256 неверный"
            // Accepts a Number or a numeric string; for example, "1024" gives 1024, and 12.7
            // truncates to 12.
            val size = ((args["size"] as? Number)?.toLong()
                ?: args["size"]?.toString()?.trim()?.toLongOrNull())
            if (size == null || size <= 0) return null to "args.size обязателен (байт)"
            val rawName = args["filename"]?.toString()
            return UpdateArgs(product, version, url, sha, size,
                fileName(rawName, parsedUrl.pathSegments.lastOrNull(), version)) to null
        }

        fun fileName(raw: String?, fromUrl: String?, version: String): String {
            val base = raw?.takeIf { it.isNotBlank() } ?: fromUrl?.takeIf { it.isNotBlank() } ?: ""
            // For example, "../a b.apk" gives "a_b.apk": path parts are dropped, other characters
            // become underscores, and leading dots are stripped.
            val sane = base.substringAfterLast('/').substringAfterLast('\\')
                .replace(UNSAFE, "_").trimStart('.')
            val name = sane.ifEmpty { "update-$version.apk" }
            // Truncation keeps the last 120 characters, so the extension survives.
            return (if (name.endsWith(".apk", ignoreCase = true)) name else "$name.apk")
                .takeLast(120)
        }
    }
}
