/*
 * Holds fixed refusal messages as compile-time string constants, so every caller reports a given
 * failure with the same wording.
 */
package com.brirenix.android.controller

/** Человекочитаемые тексты отказов. */
object ControllerTexts {
    const val NOT_FOUND = "контроллер NovaStar Taurus не найден на этом устройстве"
    const val POLL_OFF = "опрос контроллера выключен в облаке (controller.poll: false)"
    const val BUSY = "контроллер занят другой программой"
    const val CONFIRM_REQUIRED = "нужно подтверждение: confirm: true"
    const val WRONG_PASSWORD = "контроллер не принял пароль (задайте пароль на странице настройки http://<ip>:8780)"
    const val BUSY_OPERATION = "контроллер занят другой операцией, повторите позже"
    /**
     * Unlike the other texts, this value is a bare English token rather than a sentence.
     */
    const val UNSUPPORTED = "unsupported"
}
