package com.brirenix.android

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.media.MediaCodecList
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.brirenix.android.admin.DeviceOwner
import com.brirenix.android.admin.OwnerSettings
import com.brirenix.android.admin.PendingPairLoop
import com.brirenix.android.cloud.CloudAgent
import com.brirenix.android.cloud.CloudSettings
import com.brirenix.android.cloud.ContentCache
import com.brirenix.android.cloud.ContentSync
import com.brirenix.android.cloud.ControllerBrightness
import com.brirenix.android.cloud.ControllerCaps
import com.brirenix.android.cloud.HttpLocalServerPort
import com.brirenix.android.cloud.LocalPitchMapSettings
import com.brirenix.android.cloud.LocalRotationSettings
import com.brirenix.android.cloud.LocalServerLink
import com.brirenix.android.cloud.LocalViewportSettings
import com.brirenix.android.cloud.ManifestParser
import com.brirenix.android.cloud.PopQueue
import com.brirenix.android.cloud.SmallMssSocketFactory
import com.brirenix.android.cloud.TimeSync
import com.brirenix.android.cloud.UiRotationStore
import com.brirenix.android.cloud.VideoZones
import com.brirenix.android.cloud.ViewRect
import com.brirenix.android.cloud.ControllerPollConfig
import com.brirenix.android.controller.BridgeBrightnessPort
import com.brirenix.android.controller.BridgeCommandHandler
import com.brirenix.android.controller.BridgeControllerCaps
import com.brirenix.android.controller.BridgeReboot
import com.brirenix.android.controller.ContentSyncCardFetcher
import com.brirenix.android.controller.ContentSyncCardUploader
import com.brirenix.android.controller.ControllerBridge
import com.brirenix.android.controller.ControllerSettings
import com.brirenix.android.controller.LocalTaurusConnector
import com.brirenix.android.controller.NovaServiceWatchdog
import com.brirenix.android.controller.TaurusRebootTerminal
import com.brirenix.android.gateway.BridgeGatewayBackend
import com.brirenix.android.gateway.GatewayAuth
import com.brirenix.android.gateway.OpQueue
import com.brirenix.android.core.AppStorage
import com.brirenix.android.core.CrashLoopGuard
import com.brirenix.android.core.CrashStore
import com.brirenix.android.core.LogRing
import com.brirenix.android.core.PendingCrashReports
import com.brirenix.android.core.DeviceIdStore
import com.brirenix.android.core.DeviceStatus
import com.brirenix.android.core.Edition
import com.brirenix.android.core.KeyValueStore
import com.brirenix.android.core.OpTrace
import com.brirenix.android.core.PrefsKeyValueStore
import com.brirenix.android.core.TrustRoots
import com.brirenix.android.gateway.Gateway
import com.brirenix.android.gateway.GatewayDiscovery
import com.brirenix.android.local.LocalApi
import com.brirenix.android.local.LocalPin
import com.brirenix.android.update.AppInstaller
import com.brirenix.android.update.AppUpdater
import com.brirenix.android.update.NovaStarInstaller
import com.brirenix.android.update.PackageInstallerInstaller
import com.brirenix.android.update.UpdateStateStore
import java.io.File
import okhttp3.OkHttpClient

/**
 * Приложение: строит хранилища и настройки, контент, облачного агента, контроллер (LED),
 * шлюз и локальный API, затем запускает агента. Экран регистрируется в [screen].
 */
class BrireNixApp : Application() {
    lateinit var store: KeyValueStore
    lateinit var edition: Edition
    lateinit var deviceId: String
    lateinit var http: OkHttpClient
    lateinit var settings: CloudSettings
    lateinit var storage: AppStorage
    lateinit var sync: ContentSync
    lateinit var timeSync: TimeSync
    val runtime = PlayerRuntime()
    lateinit var pin: LocalPin
    lateinit var viewport: LocalViewportSettings
    lateinit var rotation: LocalRotationSettings
    lateinit var pitchMap: LocalPitchMapSettings
    lateinit var uiRotation: UiRotationStore
    lateinit var controllerSettings: ControllerSettings
    lateinit var ownerSettings: OwnerSettings
    internal lateinit var front: FrontState
    internal lateinit var snapshot: () -> DeviceStatus
    internal lateinit var control: PlayerControl
    lateinit var agent: CloudAgent
    lateinit var localLink: LocalServerLink
    lateinit var localApi: LocalApi
    internal lateinit var pairRetry: PendingPairLoop

    /** Отчёты о сбоях; [crashGuard] — серия сбоев, [pendingCrashes] — отправка после подключения. */
    lateinit var crashStore: CrashStore
    internal lateinit var crashGuard: CrashLoopGuard
    internal lateinit var pendingCrashes: PendingCrashReports

    /** Журнал [AppLog.ring] на диске: его хвост идёт в отчёты о сбоях следующего запуска. */
    val logFile: File get() = File(filesDir, "log/ring.txt")

    /** Обновление приложения: состояние и способ установки (LED — через службу контроллера). */
    lateinit var updateState: UpdateStateStore
    lateinit var installer: AppInstaller

    /** Папка локальных файлов — играют, когда нет облачного контента. */
    val localMediaDir: File? get() = getExternalFilesDir("media")

    /** LED: контроллер и шлюз. На TV — null. */
    var ctrlBrightness: ControllerBrightness? = null
        private set
    var gateway: Gateway? = null
        private set
    var discovery: GatewayDiscovery? = null
        private set
    internal var controllerCaps: (() -> ControllerCaps)? = null
        private set
    var bridge: ControllerBridge? = null
        private set

    /** LED: перезапуск зависшей службы вывода контроллера (тик [PlayerTicks]). */
    internal var watchdog: NovaServiceWatchdog? = null

    /** Последний опрос контроллера ([ControllerBridge.poll]); null — ещё не было. */
    @Volatile internal var controllerPoll: Map<String, Any?>? = null

    /** Живой экран плеера; null — не открыт. */
    @Volatile var screen: PlayerScreen? = null

    private val main = Handler(Looper.getMainLooper())

    /** [block] на главном потоке с живым экраном, не дожидаясь; без экрана — ничего. */
    internal fun onScreen(block: (PlayerScreen) -> Unit) {
        main.post { screen?.let(block) }
    }

    override fun onCreate() {
        super.onCreate()
        store = PrefsKeyValueStore(this)
        OpTrace.sink = AppLog::i
        val previousLog = LogRing.load(logFile)
        crashStore = CrashStore(File(filesDir, "crashes"))
        Thread.setDefaultUncaughtExceptionHandler(CrashCapture(crashStore, AppLog.ring, Thread.getDefaultUncaughtExceptionHandler()))
        crashGuard = CrashLoopGuard(crashStore)
        if (Build.VERSION.SDK_INT >= 30) ExitReasonImport(getSystemService(ActivityManager::class.java), packageName, crashStore, previousLog)()
        pendingCrashes = PendingCrashReports(crashStore, CrashLogSender(this))
        deviceId = DeviceIdStore(store).getOrCreate()
        edition = Edition.of(BuildConfig.EDITION)
        // The cap must be known before ContentSync parses the applied manifest.
        ManifestParser.deviceMaxVideoZones = VideoZones.decide(videoProbe()).maxZones

        val roots = listOf(R.raw.isrg_root_x1, R.raw.isrg_root_x2).flatMap { TrustRoots.loadPem(resources.openRawResource(it)) }
        val tm = TrustRoots.trustManager(TrustRoots.combinedKeyStore(roots))
        http = OkHttpClient.Builder().sslSocketFactory(TrustRoots.socketFactory(tm), tm).build()
        settings = CloudSettings(store)
        storage = AppStorage(
            "content", store, File(filesDir, "content"),
            { getExternalFilesDir("content") },
            { Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED && it.canWrite() },
            preferExternal = true,
            log = { AppLog.i(TAG, it) },
        )
        val cache = ContentCache(storage.current, storage.alternates())
        sync = ContentSync(
            http, cache, File(filesDir, "sync"), { settings.token }, { settings.authHost },
            uploadHttp = http.newBuilder().socketFactory(SmallMssSocketFactory()).build(),
            storageReady = { if (storage.ready) null else "хранилище ещё не выбрано" },
        )
        timeSync = TimeSync(store, SystemClock::elapsedRealtime)
        pin = LocalPin(store)
        viewport = LocalViewportSettings(store)
        rotation = LocalRotationSettings(store)
        pitchMap = LocalPitchMapSettings(store)
        uiRotation = UiRotationStore(store)
        controllerSettings = ControllerSettings(store)
        ownerSettings = OwnerSettings(store)
        front = FrontState(this, edition, crashGuard::paused)
        snapshot = DeviceSnapshot(this, { deviceId }, { sync.cache.dir })
        control = PlayerControl(this)
        if (edition.controllerFeatures) buildController()

        val b = bridge
        val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        updateState = UpdateStateStore(store)
        val fallback = PackageInstallerInstaller(this) { DeviceOwner.isOwner(this) }
        installer = if (b == null) fallback else {
            NovaStarInstaller(this, { b.identity()?.first }, controllerSettings::getPassword, { emptyList() }, fallback, { level, msg -> agent.log(level, msg) })
        }
        agent = CloudAgent(
            settings, http, sync, control, PlayerDeviceInfo(this), { deviceId },
            { model }, ScreenListener(this),
            pop = PopQueue(File(filesDir, "pop")),
            asyncCommands = b?.let { BridgeCommandHandler(it) },
            controllerReboot = b?.let { BridgeReboot(it) },
            timeSync = timeSync,
            appUpdate = AppUpdater({ installer }, http, updateState, { level, msg -> agent.log(level, msg) }, { edition.product }),
            localLog = AppLog.sink(TAG),
        )
        localLink = LocalServerLink(settings, HttpLocalServerPort(http), store, { u, c -> agent.pair(u, c) }) {
            mapOf("device_id" to deviceId, "model" to model)
        }
        localApi = LocalApi(PlayerBackend(this), pin, gateway, edition)
        pairRetry = PendingPairLoop(ownerSettings, { u, c -> agent.pair(u, c) })
        DeviceOwner.screen = { screen }

        Thread({ prepareStorage(cache) }, "storage").apply { isDaemon = true }.start()
        agent.start()
        // Отложенная привязка владельца переживает перезапуск: повтор продолжается.
        if (ownerSettings.pendingPair != null) pairRetry.start()
    }

    /** Выбор хранилища контента (может ждать внешнюю память), затем перенос файлов. */
    private fun prepareStorage(cache: ContentCache) {
        val decision = storage.prepare(AppStorage.waitMsFor(SystemClock.uptimeMillis()))
        cache.relocate(decision.dir, storage.alternates())
        storage.migrate(CacheFileCheck, FreeBytesProbe)
        agent.requestSync(force = false)
    }

    /** LED: мост к контроллеру, яркость через него, шлюз для настольных программ. */
    private fun buildController() {
        val c = LocalTaurusConnector()
        val b = ControllerBridge(
            c, controllerSettings, TaurusRebootTerminal(), ContentSyncCardFetcher(sync), ContentSyncCardUploader(sync),
            logSink = AppLog.sink(OpTrace.CARDS),
            workDir = File(cacheDir, "cards"),
            pollConfig = { sync.applied?.config?.controller ?: ControllerPollConfig.DEFAULT },
        )
        bridge = b
        ctrlBrightness = ControllerBrightness(BridgeBrightnessPort(b))
        controllerCaps = BridgeControllerCaps(b)
        val gw = Gateway(
            BridgeGatewayBackend(b, { deviceId }, { settings.cloudDeviceId }), GatewayAuth(store, pin), OpQueue(),
            log = AppLog.sink(TAG),
        )
        gateway = gw
        discovery = GatewayDiscovery(gw::discoveryReply)
        watchdog = NovaServiceWatchdog(
            { b.identity() != null }, c::managementPortOpen,
            NovaServiceWatchdog.terminalRestart({ b.identity()?.first }, controllerSettings::getPassword, { emptyList() }),
            { level, msg -> agent.log(level, msg) }, SystemClock::elapsedRealtime,
        )
    }

    /** Размер экрана по контроллеру (для viewport); null — неизвестен. */
    internal fun controllerRect(): ViewRect? {
        val screen = controllerPoll?.get("screen") as? Map<*, *> ?: return null
        val w = (screen["width"] as? Number)?.toInt() ?: return null
        val h = (screen["height"] as? Number)?.toInt() ?: return null
        return ViewRect(0, 0, w, h)
    }

    /** Строка о контроллере для страницы настройки. */
    internal fun controllerState(): String {
        if (!edition.controllerFeatures) return ""
        val p = controllerPoll ?: return bridge?.identity()?.let { "найден: SN ${it.first}, ${it.second}" } ?: "не найден"
        return "SN ${p["sn"]}, ${p["model"]}, яркость ${p["brightness"] ?: "?"}%"
    }

    private fun videoProbe(): VideoZones.Probe {
        val mem = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
        val avc = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { !it.isEncoder && (Build.VERSION.SDK_INT < 29 || it.isHardwareAccelerated) }
                .filter { info -> info.supportedTypes.any { it.equals("video/avc", true) } }
                .sumOf { it.getCapabilitiesForType("video/avc").maxSupportedInstances }
        }.getOrNull()?.takeIf { it > 0 }
        return VideoZones.Probe(
            Build.VERSION.SDK_INT, mem.totalMem / (1024 * 1024), avc,
            if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null,
        )
    }

    companion object {
        private const val TAG = "BrireNix"

        fun of(context: Context): BrireNixApp = context.applicationContext as BrireNixApp
    }
}
