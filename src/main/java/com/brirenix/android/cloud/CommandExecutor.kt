/*
 * Turns server commands into player actions through DeviceControl and wraps each outcome as a
 * reply carrying the command id. execute dispatches on the command name, validates args with the
 * companion helpers and the spec parsers, calls control or the injected callbacks, and returns an
 * Execution. The caller must send the reply before running its optional after action, because the
 * reboot paths put the restart there. The screenshot limit and the reboot policy are read through
 * lambdas on every command, so they reflect values current at that moment.
 */
package com.brirenix.android.cloud

import okio.ByteString.Companion.toByteString

/**
 * Разбирает серверные `command` в реальные действия плеера через [DeviceControl],
 * возвращает `command_result` (ack), а для `screenshot` — готовый кадр экрана.
 */
class CommandExecutor(
    private val control: DeviceControl,
    /** Обновление контента по команде refresh_content. */
    private val refreshContent: () -> ControlResult,
    /** Лимит размера скриншота в байтах. */
    private val screenshotMaxBytes: () -> Int = { Protocol.DEFAULT_SCREENSHOT_MAX_BYTES },
    /** Если не null — перезагрузки запрещены, строка — причина для ack. */
    private val rebootBlocked: () -> String? = { null },
    /** Перезагрузка контроллера NovaStar; null — контроллера нет. */
    private val controllerReboot: ControllerReboot? = null
) {
    /** Результат [execute]: ответ серверу и действие после его отправки. */
    data class Execution(
        val reply: DeviceMessage,
        /** Побочный эффект ПОСЛЕ отправки ack (рестарт процесса — респонс должен уйти первым). */
        val after: (() -> Unit)? = null
    )

    // Copies ok, message and data from the control result unchanged and attaches no deferred
    // action.
    private fun executeResult(c: ServerMessage.Command, r: ControlResult): Execution = Execution(
        DeviceMessage.CommandResult(c.id, ok = r.ok, message = r.message, data = r.data)
    )

    /**
     * Есть ли на этом устройстве способ перезагрузки: системный или через контроллер NovaStar.
     */
    fun canRebootDevice(): Boolean = control.canRebootDevice() || controllerReboot?.available() == true

    // Builds a failed reply with no data and no deferred action, so nothing runs after it is sent.
    private fun executeFail(c: ServerMessage.Command, message: String): Execution =
        Execution(DeviceMessage.CommandResult(c.id, ok = false, message = message))

    // Builds the reply synchronously and never runs the after action itself; the caller runs it
    // once the reply has been sent.
    fun execute(c: ServerMessage.Command): Execution {
        // Любое исключение превращается в ack с ошибкой, чтобы команда не осталась без ответа.
        return try {
        // Names are matched exactly and case-sensitively; anything not listed falls through to the
        // UNAVAILABLE lookup, then to the generic "unsupported command".
        when (c.command) {
            "screenshot" -> {
                // screenshotView returns an empty string when view is absent or blank and null
                // only for an unknown value; the empty string becomes null below, so the control
                // picks its default view.
                val view = screenshotView(c)
                    ?: return executeFail(c, "args.view: \"$VIEW_CANVAS\" или \"$VIEW_OUTPUT\"")
                when (val r = control.screenshot(screenshotMaxBytes(), view.ifEmpty { null })) {
                    is ScreenshotResult.Ok -> {
                        // Страховка от превышения лимита: не шлём тяжёлое изображение.
                        if (r.bytes.size > screenshotMaxBytes())
                            // With a 500000-byte limit, a 600000-byte image is rejected here
                            // instead of being sent as roughly 800000 characters of base64.
                            executeFail(c, "скриншот слишком большой: ${r.bytes.size} байт")
                        else Execution(
                            DeviceMessage.Screenshot(
                                commandId = c.id,
                                mime = r.mime,
                                width = r.width,
                                height = r.height,
                                dataBase64 = r.bytes.toByteString().base64(),
                                view = r.view
                            )
                        )
                    }
                    is ScreenshotResult.Failed -> executeFail(c, r.message)
                }
            }
            "play_item" -> {
                // Accepts numbers and non-blank strings; a missing or blank item_id fails before
                // the control is touched.
                val id = itemIdArg(c) ?: return executeFail(c, "args.item_id обязателен")
                executeResult(c, control.playItem(id))
            }
            "show_message" -> {
                // The parser returns either a spec or an error text; if both are null, the
                // fallback "bad args" is used.
                val (spec, error) = MessageSpec.fromArgs(c.args)
                if (spec == null) executeFail(c, error ?: "bad args") else executeResult(c, control.showMessage(spec))
            }
            "clear_message" -> executeResult(c, control.clearMessage())
            "set_ticker" -> {
                // Без этой проверки плохое значение args просто молча игнорировалось бы.
                val errors = ArrayList<String>()
                // The parsed config is discarded; the call only collects validation errors, and
                // patch mode against DEFAULT lets args contain a subset of the fields.
                TickerConfig.fromMap(c.args, TickerConfig.DEFAULT, errors, patch = true)
                if (errors.isEmpty()) {
                    // On success the raw args, not the validated config, go to the control.
                    executeResult(c, control.setTicker(c.args))
                } else {
                    // All collected errors are reported together, separated by "; ".
                    executeFail(c, errors.joinToString("; "))
                }
            }
            "pause" -> executeResult(c, control.playback(PlaybackAction.PAUSE))
            "resume" -> executeResult(c, control.playback(PlaybackAction.RESUME))
            "next" -> executeResult(c, control.playback(PlaybackAction.NEXT))
            "prev" -> executeResult(c, control.playback(PlaybackAction.PREV))
            "refresh_content" -> executeResult(c, refreshContent())
            "play_sound" -> {
                val (spec, error) = SoundSpec.fromArgs(c.args)
                if (spec == null) executeFail(c, error ?: "bad args") else executeResult(c, control.playSound(spec))
            }
            "set_volume" -> {
                val value = percentArg(c)
                // A missing value or one outside 0..100 is rejected; for example 150 gives this
                // error.
                if (value == null) executeFail(c, "args.value должно быть числом 0..100")
                else executeResult(c, control.setVolume(value))
            }
            "set_mute" -> {
                // Канонический ключ — `muted`; `mute` — совместимый алиас.
                val muted = DisplayArgs.bool(c.args["muted"] ?: c.args["mute"])
                // Only values DisplayArgs.bool accepts as a boolean pass; anything else, including
                // both keys absent, yields this error.
                if (muted == null) executeFail(c, "args.muted: true или false")
                else executeResult(c, control.setMute(muted))
            }
            "set_brightness" -> {
                // The mode is checked before the value, so a request with a bad mode and a bad
                // value reports only the mode error.
                val (mode, modeError) = DisplayArgs.brightnessMode(c.args)
                if (modeError != null) executeFail(c, modeError)
                else {
                    val value = percentArg(c)
                    if (value == null) executeFail(c, "args.value должно быть числом 0..100")
                    else executeResult(c, control.setBrightness(value, mode))
                }
            }
            "screen_on" -> executeResult(c, control.setScreenOn(true))
            "screen_off" -> executeResult(c, control.setScreenOn(false))
            "display_status" -> {
                // A null status means the control cannot report display state, which is answered
                // as an unsupported command.
                val status = control.displayStatus()
                if (status == null) executeFail(c, "unsupported command")
                else Execution(
                    DeviceMessage.CommandResult(
                        c.id, ok = true, message = "состояние дисплея", data = status
                    )
                )
            }
            "display_volume" -> {
                val (spec, error) = DisplayArgs.volume(c.args)
                // displayVolume may issue two control calls and merges their results into one
                // reply.
                if (spec == null) executeFail(c, error ?: "bad args") else executeResult(c, displayVolume(spec))
            }
            "reboot_app" -> {
                // Evaluated per command, so a block enabled at runtime applies to the next reboot
                // request.
                val blocked = rebootBlocked()
                if (blocked != null) executeFail(c, blocked)
                // Рестарт процесса — после отправки ack, иначе ответ не успеет уйти.
                else Execution(
                    DeviceMessage.CommandResult(c.id, ok = true, message = "перезапуск приложения"),
                    after = { control.rebootApp() }
                )
            }
            "reboot_device" -> {
                // Order: a policy block wins, then the system reboot, then a prepared controller
                // reboot, else a failure that mentions the controller when one is configured but
                // not available.
                val blocked = rebootBlocked()
                if (blocked != null) {
                    executeFail(c, blocked)
                } else {
                    // Сначала — системная перезагрузка устройства, затем — через контроллер NovaStar.
                    val reboot = controllerReboot?.takeIf { it.available() }
                    when {
                        // The ack reports success before any reboot is attempted; a later failure
                        // inside after cannot change the reply that was already sent.
                        control.canRebootDevice() -> Execution(
                            DeviceMessage.CommandResult(c.id, ok = true, message = "перезагрузка устройства"),
                            after = {
                                try {
                                    // This runs outside execute's try, so an exception here
                                    // reaches whoever invoked after, not the reply.
                                    control.rebootDevice()
                                } catch (e: Exception) {
                                    // Системная перезагрузка не удалась: пробуем через контроллер,
                                    // иначе пробрасываем исходную ошибку.
                                    val fallback = reboot?.prepare()
                                    // The controller is prepared only after the system reboot has
                                    // failed, and its error text is dropped; the original
                                    // exception is rethrown instead.
                                    if (fallback != null && fallback.error == null) fallback.fire() else throw e
                                }
                            }
                        )
                        reboot != null -> {
                            // Preparing now lets a preparation error go back in the ack; only the
                            // fire step is deferred until after the reply is sent.
                            val prepared = reboot.prepare()
                            // A non-empty prepared.message such as "ok" produces the reply
                            // "…(ok)"; an empty one adds no suffix.
                            if (prepared.error != null) {
                                executeFail(c, "перезагрузка через контроллер NovaStar: ${prepared.error}")
                            } else Execution(
                                DeviceMessage.CommandResult(
                                    c.id,
                                    ok = true,
                                    message = "перезагрузка контроллера NovaStar" +
                                        prepared.message.takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty()
                                ),
                                after = prepared.fire
                            )
                        }
                        else -> {
                            // Нет ни системной перезагрузки, ни доступного контроллера.
                            executeFail(
                                c,
                                REBOOT_DEVICE_UNAVAILABLE +
                                    (if (controllerReboot != null) "; контроллер NovaStar не найден" else "")
                            )
                        }
                    }
                }
            }
            "controller_reboot" -> {
                // Разрушительная команда: кроме политики сервера требует confirm:true в args.
                val blocked = rebootBlocked()
                // confirm must be the boolean true itself; a string "true" or the number 1 is
                // refused.
                if (blocked != null) executeFail(c, blocked)
                else if (c.args["confirm"] != true) executeFail(
                    c,
                    "перезагрузка контроллера без подтверждения (confirm: true) запрещена"
                )
                else {
                    // Unlike reboot_device, there is no system reboot path here; only an available
                    // controller is accepted.
                    val reboot = controllerReboot?.takeIf { it.available() }
                    if (reboot == null) executeFail(c, "контроллер NovaStar на этом устройстве не найден")
                    else {
                        val prepared = reboot.prepare()
                        if (prepared.error != null) {
                            executeFail(c, "перезагрузка контроллера: ${prepared.error}")
                        } else Execution(
                            DeviceMessage.CommandResult(
                                c.id,
                                ok = true,
                                message = "перезагрузка контроллера NovaStar" +
                                    prepared.message.takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty()
                            ),
                            after = prepared.fire
                        )
                    }
                }
            }
            else -> executeFail(c, UNAVAILABLE[c.command] ?: "unsupported command")
        }
        } catch (e: Exception) {
            // A failure with an empty exception message yields "play_item:
            // IllegalStateException:"; trim only removes the trailing space.
            executeFail(c, "${c.command}: ${e.javaClass.simpleName}: ${e.message.orEmpty()}".trim())
        }
    }

    // Volume is applied before mute; either field may be absent, and if both are, the result is ok
    // with an empty message.
    private fun displayVolume(spec: DisplayArgs.Volume): ControlResult {
        val results = ArrayList<ControlResult>()
        spec.value?.let { results.add(control.setVolume(it)) }
        spec.muted?.let { results.add(control.setMute(it)) }
        // The state is read after both calls, so it shows the result; when no display status is
        // available, the last call's data is used instead.
        return ControlResult(
            ok = results.all { it.ok },
            message = results.joinToString("; ") { it.message },
            data = control.displayStatus() ?: results.lastOrNull()?.data
        )
    }

    // These helpers are public, so argument parsing can be reused and tested apart from execute.
    companion object {
        /** Варианты args.view для скриншота. */
        const val VIEW_CANVAS = "canvas"
        const val VIEW_OUTPUT = "output"

        fun screenshotView(c: ServerMessage.Command): String? {
            // An absent key maps to the empty string, meaning that no view was asked for, which is
            // distinct from an invalid view.
            val raw = c.args["view"] ?: return ""
            // Any arg type is accepted through toString, so " Output " becomes "output".
            val v = raw.toString().trim().lowercase()
            return if (v == VIEW_CANVAS || v == VIEW_OUTPUT || v.isEmpty()) v else null
        }

        /** Проценты из args.value; нет значения или вне 0..100 → null. */
        fun percentArg(c: ServerMessage.Command): Int? =
            c.intArg("value")?.takeIf { it in 0..100 }

        /**
         * item_id как строка; число без дробной части → «41», а не «41.0».
         */
        fun itemIdArg(c: ServerMessage.Command): String? = when (val v = c.args["item_id"]) {
            // For numbers, 41.0 becomes "41" and 41.5 stays "41.5"; strings are trimmed, and blank
            // strings give null.
            null -> null
            is Number -> if (v.toDouble() == kotlin.math.floor(v.toDouble())) v.toLong().toString() else v.toString()
            else -> v.toString().trim().takeIf { it.isNotEmpty() }
        }

        /**
         * Shared by the four display_* commands in UNAVAILABLE, so all of them receive the same
         * ack text.
         */
        const val DISPLAY_RS232_UNAVAILABLE = "unsupported command: питание / вход / формат / кнопки " +
            "дисплея обычному приложению Android недоступны (нужен RS\u2011232 дисплея через ПК с BrireNix 0.6.2+)"

        /** Неподдержанные команды → точный текст ошибки для ack. */
        val UNAVAILABLE: Map<String, String> = mapOf(
            "controller_test_pattern" to TEST_PATTERN_UNAVAILABLE,
            "controller_set_input" to SET_INPUT_UNAVAILABLE,
            "display_power" to DISPLAY_RS232_UNAVAILABLE,
            "display_input" to DISPLAY_RS232_UNAVAILABLE,
            "display_aspect" to DISPLAY_RS232_UNAVAILABLE,
            "display_key" to DISPLAY_RS232_UNAVAILABLE
        )

        /**
         * These are compile-time constants, so the map above can use them even though they are
         * declared after it.
         */
        const val TEST_PATTERN_UNAVAILABLE =
            "unsupported command: тестовая картинка контроллера (controller_test_pattern) в приложении " +
                "Android не реализована — команда Taurus не проверена на оборудовании; используйте " +
                "ViPlex Express / NovaLCT"

        /**
         * Used only when neither a system reboot nor an available controller exists.
         */
        const val REBOOT_DEVICE_UNAVAILABLE =
            "перезагрузка устройства недоступна приложению (нет системного разрешения " +
                "android.permission.REBOOT); доступен перезапуск приложения (reboot_app)"

        /**
         * Returned for controller_set_input through UNAVAILABLE; the command never reaches the
         * control.
         */
        const val SET_INPUT_UNAVAILABLE =
            "unsupported command: переключение входа контроллера (controller_set_input) в приложении " +
                "Android не реализовано — команда Taurus не проверена на оборудовании; переключите " +
                "вход вручную (ViPlex Express → «Управление экраном» → «Источник видео»)"
    }
}
