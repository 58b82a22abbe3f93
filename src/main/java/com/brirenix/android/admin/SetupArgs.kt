/*
 * Turns a map of setup extras into SetupArgs. Strings are trimmed, the server URL and the pair
 * code are normalized through CloudSettings and PairingClient, and kiosk and launcher become
 * three-state booleans. Both public entry points share parse and differ only in their key set and
 * in whether a default server is filled in. Invalid values become null and add a message to errors
 * instead of throwing, so callers get partial args together with the reasons.
 */
package com.brirenix.android.admin

import com.brirenix.android.cloud.CloudSettings
import com.brirenix.android.cloud.PairingClient

/**
 * Аргументы первичной настройки (из SETUP-broadcast'а или provisioning extras).
 * `null` значит «не задано»; ошибки валидации собираются в [errors].
 */
data class SetupArgs(
    val server: String? = null,
    val pairCode: String? = null,
    val kiosk: Boolean? = null,
    val launcher: Boolean? = null,
    val errors: List<String> = emptyList(),
) {
    /**
     * Errors are ignored here, so args whose every value failed validation still count as empty,
     * and ProvisioningGuard then only reapplies policies.
     */
    val isEmpty: Boolean get() = server == null && pairCode == null && kiosk == null && launcher == null

    companion object {
        // Broadcast extras: короткие snake_case ключи.
        const val E_SERVER = "server"
        const val E_PAIR_CODE = "pair_code"
        const val E_KIOSK = "kiosk"
        const val E_LAUNCHER = "launcher"

        // Provisioning extras: ключи с префиксом `lc_`.
        const val Q_SERVER = "lc_server"
        const val Q_PAIR_CODE = "lc_pair_code"
        const val Q_KIOSK = "lc_kiosk"
        const val Q_LAUNCHER = "lc_launcher"

        /** Из расширений broadcast-Intent'а (без подстановки сервера по умолчанию). */
        fun fromBroadcast(extras: Map<String, Any?>): SetupArgs =
            parse(extras, E_SERVER, E_PAIR_CODE, E_KIOSK, E_LAUNCHER, autoUseDefaultServer = false)

        /**
         * Из provisioning extras. Если задан только код, подставляем сервер по умолчанию.
         */
        fun fromProvisioningExtras(extras: Map<String, Any?>?): SetupArgs {
            // A null bundle yields all-null args with no errors, which makes isEmpty true.
            if (extras == null) return SetupArgs()
            return parse(extras, Q_SERVER, Q_PAIR_CODE, Q_KIOSK, Q_LAUNCHER, autoUseDefaultServer = true)
        }

        private fun parse(
            m: Map<String, Any?>,
            kServer: String, kCode: String, kKiosk: String, kLauncher: String,
            autoUseDefaultServer: Boolean,
        ): SetupArgs {
            val errors = mutableListOf<String>()

            // A blank or whitespace-only value is treated as absent, not as an error: " " trims to
            // "" and becomes null.
            val serverRaw = m[kServer]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            var server = serverRaw?.let {
                // On a rejected URL, server stays null but serverRaw does not, and that blocks the
                // default-server substitution below.
                CloudSettings.normalizeServerUrl(it) ?: run {
                    errors += "$kServer: неверный адрес сервера «$it»"; null
                }
            }

            val codeRaw = m[kCode]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            val code: String? = codeRaw?.let {
                PairingClient.normalizeCode(it) ?: run {
                    errors += "$kCode: код должен состоять из 8 букв/цифр (например K7QF-29MX)"
                    null
                }
            }

            // Если задан только код — используем сервер по умолчанию.
            if (autoUseDefaultServer && server == null && serverRaw == null && code != null) {
                // This applies only when the server key was missing or blank and the code was
                // accepted. {lc_pair_code=K7QF-29MX} gets the default, but an invalid lc_server is
                // never replaced.
                server = "https://cloud-server.example/cloud"
            }

            return SetupArgs(
                server = server,
                pairCode = code,
                kiosk = bool(m, kKiosk, errors),
                launcher = bool(m, kLauncher, errors),
                errors = errors,
            )
        }

        private fun bool(m: Map<String, Any?>, k: String, errors: MutableList<String>): Boolean? {
            // A missing key and an explicit null value both mean "not set" and add no error.
            if (!m.containsKey(k)) return null
            val v = m[k] ?: return null
            // Numbers are truncated before the test, so 2 gives true and 0.5 gives false.
            return when (v) {
                is Boolean -> v
                is Number -> v.toInt() != 0
                else -> {
                    // Matching is case-insensitive after trimming: " TRUE " gives true. An empty
                    // string gives null, and anything unrecognized records an error.
                    val s = v.toString().trim().lowercase()
                    when (s) {
                        "1", "true", "yes", "on", "да" -> true
                        "0", "false", "no", "off", "нет" -> false
                        "" -> null
                        else -> { errors += "$k: ожидается true или false"; null }
                    }
                }
            }
        }
    }
}
