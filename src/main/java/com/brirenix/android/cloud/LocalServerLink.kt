package com.brirenix.android.cloud

import com.brirenix.android.core.KeyValueStore
import org.json.JSONObject

/**
 * Автоматика сопряжения плеера с локальным сервером LED Cloud Local (порт 8790).
 * Сам класс не знает HTTP: сеть идёт через [LocalServerPort] (discover, health,
 * провайдер), сопряжение — через [pair].
 *
 *  - [tick] — шаг только в несопряжённом состоянии: ищет сервер на этом устройстве
 *    и сопрягается с ним без ввода кода, иначе ищет сервер в сети через discover.
 *  - [wake] — «разбудить» провайдер локального сервера.
 */
class LocalServerLink(
    private val settings: CloudSettings,
    private val port: LocalServerPort,
    private val store: KeyValueStore,
    /** Штатное сопряжение: адрес сервера и код сопряжения. */
    private val pair: (url: String, code: String) -> PairResult,
    /** Данные запроса, передаваемые провайдеру в providerPair. */
    private val request: () -> Map<String, String>,
) {
    /** Автоподключение не выполняется, пока пользователь явно отвязал локальный плеер. */
    val optedOut: Boolean get() = store.getString(K_OPT_OUT) == "1"
    fun setOptOut(v: Boolean) { store.putString(K_OPT_OUT, if (v) "1" else "") }

    /** Плеер сопряжён с локальным сервером (адрес вида `http://<host>:8790/cloud`). */
    fun pairedToLocal(): Boolean = settings.isPaired && isLocalUrl(settings.serverUrl)

    @Volatile var found: LocalServerInfo? = null
        private set
    @Volatile var lastMessage: String = ""
        private set

    /**
     * Один холостой шаг. Сервер на этом устройстве — проверка настройки и отказа от
     * автоподключения, затем сопряжение; иначе первый кандидат из discover.
     * true — сопряжение выполнено.
     */
    @Synchronized
    fun tick(): Boolean {
        // Any existing pairing ends the automatic search and clears the last candidate, so nothing
        // is offered while paired.
        if (settings.isPaired) { found = null; return false }
        val local = probe(LOCAL_BASE, sameDevice = true)
        if (local != null) {
            found = local
            if (!local.setupDone) {
                lastMessage = "Локальный сервер на этом устройстве ещё не настроен"
                return false
            }
            if (optedOut) {
                lastMessage = "Найден локальный сервер; автоподключение выключено (вы отвязали плеер)"
                return false
            }
            // Same-device pairing is tried only once the server reports setup done and the user
            // has not opted out; otherwise the candidate is kept in found with a message.
            return pairSameDevice()
        }
        // Same-device не ответил — смотрим discover.
        found = try { port.discover().firstOrNull()?.let { (url, name) ->
            LocalServerInfo(url, sameDevice = false, name, setupDone = true)
        } } catch (_: Exception) { null }
        // An empty message is written when discover yields nothing or throws, so a stale notice
        // from an earlier tick does not linger.
        lastMessage = found?.let { "В сети найден LED Cloud Local: ${it.url}" } ?: ""
        return false
    }

    /** Явное подключение к локальному серверу; снимает отказ от автоподключения. */
    @Synchronized
    fun pairNow(): PairResult {
        // An explicit request clears the opt-out first, so later ticks may auto-pair again even if
        // this attempt fails.
        setOptOut(false)
        val f = found ?: probe(LOCAL_BASE, sameDevice = true)
            ?: return PairResult.Failed(0, "not_found",
                "Локальный сервер LED Cloud Local не найден")
        // A network candidate cannot be paired without a code, so only its address is stored and
        // the user is asked for the code.
        if (!f.sameDevice) {
            settings.setServerUrl(f.url)
            return PairResult.Failed(0, "code_required",
                "Адрес сервера подставлен. Создайте экран в панели (${f.url}) " +
                    "и введите код сопряжения")
        }
        if (!f.setupDone) {
            return PairResult.Failed(0, "setup_required",
                "Сначала выполните первую настройку сервера")
        }
        // On success the Ok result is rebuilt from settings, on the assumption that pair has
        // stored the token and device fields there.
        return if (pairSameDevice()) {
            PairResult.Ok(settings.token.orEmpty(), settings.cloudDeviceId,
                settings.deviceName, null, null)
        } else {
            // The failure carries whatever lastMessage pairSameDevice just set, e.g. the
            // provider's waiting notice.
            PairResult.Failed(0, "pending", lastMessage)
        }
    }

    /** Мгновенное «разбудить». */
    fun wake() { try { port.providerInfo() } catch (_: Exception) {} }

    /**
     * Состояние сервера на этом устройстве по health без сопряжения. Сервер недоступен
     * или не локальный → null.
     */
    fun peekSameDevice(): LocalServerInfo? {
        val j = (try { port.health(LOCAL_BASE) } catch (_: Exception) { null }) ?: return null
        if (!j.optBoolean("local", false)) return null
        val name = j.optString("name", "")
        val setupDone = j.optBoolean("setup_done", false)
        val localVersion = j.optString("local_version", "")
        return LocalServerInfo(LOCAL_BASE, sameDevice = true, name = name,
            setupDone = setupDone, version = localVersion)
    }

    /**
     * Код первой настройки сервера на этом устройстве. Возвращает null, если сервер уже
     * настроен, не локальный или код недоступен.
     */
    fun setupCodeNow(): String? {
        val j = try { port.health(LOCAL_BASE) } catch (_: Exception) { null }
        // A null health response does not stop the lookup; only a reachable server that is
        // non-local or already set up returns null.
        if (j != null && (!j.optBoolean("local") || j.optBoolean("setup_done"))) return null
        return (try { port.providerInfo() } catch (_: Exception) { null })?.get("setup_code") as? String
    }

    /** Сопряжение на том же устройстве: код сопряжения даёт провайдер, дальше штатное [pair]. */
    private fun pairSameDevice(): Boolean {
        val info = try { port.providerPair(request()) } catch (_: Exception) { null }
        if (info == null) {
            lastMessage = "Локальный сервер найден, но автоподключение недоступно " +
                "(другая подпись приложений) — введите код сопряжения из панели"
            return false
        }
        val code = info["pair_code"] as? String
        return if (!code.isNullOrEmpty()) {
            // A blank or missing server_url falls back to LOCAL_BASE.
            val url = (info["server_url"] as? String)?.ifBlank { null } ?: LOCAL_BASE
            when (val r = pair(url, code)) {
                is PairResult.Ok -> { lastMessage = "Подключено к локальному серверу"; found = null; true }
                is PairResult.Failed -> { lastMessage = "Сопряжение с локальным сервером: ${r.message}"; false }
            }
        } else {
            // Кода нет (сервер ждёт подтверждения/настройки) — показываем его сообщение.
            val msg = (info["message"] as? String) ?: (info["error"] as? String)
                ?: "Ожидает подтверждения в панели"
            // The provider message wins over its error text, and a fixed waiting notice is used
            // when both are absent.
            lastMessage = msg
            false
        }
    }

    /** Проверка кандидата по health; для same-device ещё и setup_code провайдера. */
    private fun probe(base: String, sameDevice: Boolean): LocalServerInfo? {
        // Any exception from health is treated the same as no response.
        val j = (try { port.health(base) } catch (_: Exception) { null }) ?: return null
        // Ответ без local=true — это не локальный сервер, а другой HTTP-сервис.
        if (!j.optBoolean("local", false)) return null
        // setup_code только для same-device; пустой считается отсутствующим.
        val code = if (sameDevice) ((try { port.providerInfo() } catch (_: Exception) { null })?.get("setup_code")
            as? String)?.takeIf { it.isNotBlank() } else null
        val name = j.optString("name", "")
        val setupDone = j.optBoolean("setup_done", false)
        val localVersion = j.optString("local_version", "")
        return LocalServerInfo(base, sameDevice, name, setupDone, code, localVersion)
    }

    companion object {
        const val PORT = 8790
        const val DISCOVERY_PORT = 8791
        const val LOCAL_BASE = "http://127.0.0.1:8790/cloud"
        private const val K_OPT_OUT = "local_server_opt_out"

        /** Адрес локального сервера: `http://<host>:8790/cloud`. */
        fun isLocalUrl(url: String): Boolean = Regex("""^http://[^/]+:8790/cloud$""").matches(url)
    }
}
