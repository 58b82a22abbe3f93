package com.brirenix.android.controller

import org.json.JSONObject

/** Controller reported a non-OK status. Carries the raw body so callers can
 *  still see the structured error. */
class TaurusStatusException(val status: Int, val body: String) : TaurusException(text(status, body)) {
    companion object {
        // No LED screen (receiving card) visible to the controller.
        private const val ERR_NO_LED_DEVICE = 0x26
        // The requested function isn't supported by the controller.
        private const val ERR_SCREEN_NOT_SUPPORTED = 0xc

        private val FRIENDLY = mapOf(
            ERR_NO_LED_DEVICE to "контроллер не видит LED-экран (приёмную карту): проверьте кабель от контроллера к экрану и питание экрана",
            ERR_SCREEN_NOT_SUPPORTED to "эта функция не поддерживается контроллером",
        )

        fun text(status: Int, body: String): String {
            // Prefer the description the controller itself sent in the JSON body
            // (`errorDiscription`); otherwise the raw body is shown as is.
            val detail = try {
                // Blank or missing errorDiscription falls back to the whole body; a body that is
                // not a JSON object throws here and is used raw too.
                JSONObject(body).optString("errorDiscription", "").takeIf { it.isNotEmpty() } ?: body
            } catch (_: Exception) {
                body
            }
            val friendly = FRIENDLY[status] ?: "контроллер вернул ошибку 0x${Integer.toHexString(status)}"
            // An empty body adds no parenthesised detail, so the message is just the friendly
            // text.
            return if (detail.isNotEmpty()) "$friendly ($detail)" else friendly
        }
    }
}
