package com.brirenix.android.cloud

import com.brirenix.android.core.KeyValueStore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Device's point in the cloud. The token is stored together with the point the pairing
 * was received from, and the WS and manifest addresses are only used when their host
 * matches the point's host; otherwise they are derived from the point, so a substituted
 * cloud_ws_url/manifest cannot lead the token elsewhere.
 */
class CloudSettings(private val store: KeyValueStore) {

    /** Stored server point, normalized; the default when unset or invalid. */
    val serverUrl: String
        get() = get(K_SERVER)?.let { normalizeServerUrl(it) } ?: DEFAULT_SERVER_URL

    /**
     * get turns blank values into null, so a cleared token reads as unpaired.
     */
    val token: String? get() = get(K_TOKEN)
    val cloudDeviceId: String? get() = get(K_DEVICE_ID)
    val isPaired: Boolean get() = token != null

    /** WS address, taken only if its host matches the point's host. */
    val wsUrl: String
        get() = get(K_WS)?.takeIf { sameHost(it, serverUrl) } ?: wsUrlFor(serverUrl)

    /** OTA manifest address, same rule as the WS address. */
    val manifestUrl: String
        get() = get(K_MANIFEST)?.takeIf { sameHost(it, serverUrl) } ?: manifestUrlFor(serverUrl)

    /** Host of the point for Authorization requests (manifest); null if broken. */
    val authHost: String? get() = serverUrl.toHttpUrlOrNull()?.host

    /**
     * Sets the point from QR/manual entry, normalized. Changing the point clears the
     * pairing, so the token is never sent to a different server.
     */
    @Synchronized
    fun setServerUrl(url: String): Boolean {
        val norm = normalizeServerUrl(url) ?: return false
        if (norm != serverUrl) clearPairing()
        store.putString(K_SERVER, norm)
        return true
    }

    /**
     * Persist pairing. Endpoints given by the server are saved only if they match
     * the point's host, otherwise they are cleared (the address will be derived).
     */
    @Synchronized
    fun savePairing(serverUrl: String, pairing: PairResult.Ok) {
        // An unparseable serverUrl falls back to the default point, and the token is stored under
        // that.
        val norm = normalizeServerUrl(serverUrl) ?: DEFAULT_SERVER_URL
        store.putString(K_SERVER, norm)
        store.putString(K_TOKEN, pairing.token)
        // Empty strings stand for absent values; get reads them back as null.
        store.putString(K_DEVICE_ID, pairing.deviceId ?: "")
        store.putString(K_NAME, pairing.name ?: "")
        // A server-given endpoint on another host is stored empty, so the address is derived from
        // the point instead.
        store.putString(K_WS, pairing.wsUrl?.takeIf { sameHost(it, norm) } ?: "")
        store.putString(K_MANIFEST, pairing.manifestUrl?.takeIf { sameHost(it, norm) } ?: "")
    }

    /** Device name given by the server; setting null leaves the stored name untouched. */
    var deviceName: String?
        get() = get(K_NAME)
        @Synchronized set(value) {
            // A null name leaves the stored name untouched; it never clears it.
            value?.let { store.putString(K_NAME, it) }
        }

    /** Reset pairing (forget / new point). */
    @Synchronized
    fun clearPairing() {
        // The server point itself stays; only token-bound keys are blanked.
        listOf(K_TOKEN, K_DEVICE_ID, K_NAME, K_WS, K_MANIFEST).forEach { store.putString(it, "") }
    }

    private fun get(key: String): String? = store.getString(key)?.trim()?.ifEmpty { null }

    companion object {
        /** Default server point. */
        const val DEFAULT_SERVER_URL = "https://fleet.example/cloud"

        private const val K_SERVER = "cloud_server_url"
        private const val K_TOKEN = "cloud_token"
        private const val K_DEVICE_ID = "cloud_device_id"
        private const val K_NAME = "cloud_device_name"
        private const val K_WS = "cloud_ws_url"
        private const val K_MANIFEST = "cloud_manifest_url"

        /** Scheme and host are required, without scheme https is substituted;
         *  trailing slashes of the path are cut off and the default port is omitted. */
        fun normalizeServerUrl(raw: String): String? {
            val s = raw.trim()
            if (s.isEmpty()) return null
            val withScheme = if (s.contains("://")) s else "https://$s"
            val url = withScheme.toHttpUrlOrNull() ?: return null
            if (url.host.isEmpty()) return null
            val path = url.encodedPath.trimEnd('/') // "" or "/cloud"
            val port = if (url.port == HttpUrl.defaultPort(url.scheme)) "" else ":${url.port}"
            return "${url.scheme}://${url.host}$port$path"
        }

        /** Canonical addresses: WS = https->wss/http->ws + /api/device/ws. */
        fun wsUrlFor(base: String): String =
            base.replaceFirst(Regex("^https://", RegexOption.IGNORE_CASE), "wss://")
                .replaceFirst(Regex("^http://", RegexOption.IGNORE_CASE), "ws://") + "/api/device/ws"

        /**
         * base is expected to be normalized, with no trailing slash, so no double slash appears.
         */
        fun manifestUrlFor(base: String): String = base + "/api/device/manifest"

        /** Pair path: <point>/api/device/pair. */
        fun pairUrlFor(base: String): String = base + "/api/device/pair"

        /** Host of the address in any scheme; null if broken. */
        private fun hostOf(url: String): String? {
            // ws and wss are mapped to http and https because toHttpUrlOrNull accepts only those
            // schemes.
            val n = url.replaceFirst(Regex("^wss://", RegexOption.IGNORE_CASE), "https://")
                .replaceFirst(Regex("^ws://", RegexOption.IGNORE_CASE), "http://")
            return n.toHttpUrlOrNull()?.host
        }

        fun sameHost(a: String, b: String): Boolean {
            val ha = hostOf(a) ?: return false
            val hb = hostOf(b) ?: return false
            // Hosts compare without case, and the port is ignored.
            return ha.equals(hb, ignoreCase = true)
        }
    }
}
