package com.brirenix.android.controller

import java.io.IOException

/**
 * Авто-перезапуск зависшей службы вывода NovaStar через перезапуск приложения
 * на контроллере ([TaurusTerminalApi.restartApp]).
 *
 * Логика чистая (без Android): проверку службы и само действие передаём
 * колбэками, время — параметром, так что детектор тестируется без сокетов.
 * Защита от зацикливания: не ранее [bootGraceMs] после старта процесса, не
 * раньше [downForMs] непрерывного простоя службы, не чаще [cooldownMs], не более
 * [maxAttempts] попыток подряд (после этого — только разовый лог).
 *
 * [restarted]/[attempts] — volatile, их можно читать с любого потока.
 */
class NovaServiceWatchdog(
    private val isTaurus: () -> Boolean,
    private val serviceUp: () -> Boolean,
    private val restart: () -> Unit,
    private val log: (level: String, msg: String) -> Unit,
    private val uptimeMs: () -> Long,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val bootGraceMs: Long = 4 * 60_000,
    private val downForMs: Long = 2 * 60_000,
    private val cooldownMs: Long = 10 * 60_000,
    private val maxAttempts: Int = 3,
) {
    private var downSince = 0L
    private var lastAttemptMs = 0L
    private var gaveUpLogged = false

    /** Была успешно выполнена попытка перезапуска. Сбрасывается, как только
     * служба снова работает. */
    @Volatile
    var restarted: Boolean = false
        private set

    /** Сколько авто-перезапусков было подряд. */
    @Volatile
    var attempts: Int = 0
        private set

    /**
     * Один тик детектора.
     * @return true, если на этом тике была попытка перезапуска
     */
    fun tick(): Boolean {
        if (!isTaurus()) return false
        val now = clock()
        if (serviceUp()) {
            // Служба работает — сбрасываем накопленное состояние.
            if (restarted) log("info", "служба вывода NovaStar снова работает (перезапущена приложением)")
            restarted = false
            downSince = 0L
            attempts = 0
            gaveUpLogged = false
            return false
        }
        if (downSince == 0L) downSince = now
        if (uptimeMs() < bootGraceMs) return false
        if (now - downSince < downForMs) return false
        if (attempts >= maxAttempts) {
            if (!gaveUpLogged) {
                gaveUpLogged = true
                log(
                    "error",
                    "служба вывода NovaStar не поднялась после $maxAttempts перезапусков — " +
                        "нужна перезагрузка контроллера по питанию",
                    )
            }
            return false
        }
        if (lastAttemptMs != 0L && now - lastAttemptMs < cooldownMs) return false

        lastAttemptMs = now
        attempts++
        log(
            "warn",
            "служба вывода NovaStar не работает ${(now - downSince) / 60_000} мин (зависла при запуске) — " +
                "перезапускаю её, попытка $attempts из $maxAttempts",
        )
        try {
            restart()
            restarted = true
        } catch (e: Exception) {
            log("error", "перезапуск службы вывода NovaStar не удался: ${e.message ?: e.javaClass.simpleName}")
        }
        return true
    }

    companion object {
        /** [restart] через terminal-API контроллера: перебирает 127.0.0.1 и [hosts],
         * переходя к следующему адресу только при сетевой ошибке. */
        fun terminalRestart(
            sn: () -> String?,
            password: () -> String,
            hosts: () -> List<String>,
            port: Int = TaurusTerminalApi.PORT,
        ): () -> Unit = {
            val serial = sn()?.takeIf { it.isNotEmpty() }
                ?: throw TaurusException("серийный номер контроллера неизвестен")
            val http = TaurusTerminalApi.trustAllClient(30_000)
            val candidates = (listOf("127.0.0.1") + hosts()).distinct()
            var done = false
            var last: Exception? = null
            for (host in candidates) {
                val ip = if (host.contains(':')) "[$host]" else host
                val api = TaurusTerminalApi("https://$ip:$port", http)
                try {
                    val token = api.login(serial, password(), "BrireNix Android watchdog")
                    api.restartApp(token)
                    done = true
                    break
                } catch (e: TaurusException) {
                    last = e
                    // К следующему адресу переходим только при сетевой ошибке.
                    if (e.cause !is IOException) break
                }
            }
            if (!done) throw last ?: TaurusException("нет адреса службы контроллера")
        }
    }
}
