package com.brirenix.android

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import com.brirenix.android.core.DeviceStatus
import com.brirenix.android.core.NetAddress
import com.brirenix.android.local.LocalHttpServer
import java.io.File
import java.net.Inet6Address
import java.net.NetworkInterface

/** Снимок состояния устройства ([DeviceStatus]) для статуса, `hello` и страницы настройки. */
internal class DeviceSnapshot(private val context: Context, private val deviceId: () -> String, private val storage: () -> File) :
    () -> DeviceStatus {

    override fun invoke(): DeviceStatus {
        val metrics = context.resources.displayMetrics
        val mem = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
        val disk = runCatching { StatFs(storage().path) }.getOrNull()
        val now = SystemClock.elapsedRealtime()
        return DeviceStatus(
            deviceId = deviceId(),
            appVersion = BuildConfig.VERSION_NAME,
            appVersionCode = BuildConfig.VERSION_CODE.toLong(),
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            androidVersion = Build.VERSION.RELEASE.orEmpty(),
            sdkInt = Build.VERSION.SDK_INT,
            addresses = addresses(),
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels,
            storageFreeBytes = disk?.availableBytes ?: 0L,
            storageTotalBytes = disk?.totalBytes ?: 0L,
            ramAvailableBytes = mem.availMem,
            ramTotalBytes = mem.totalMem,
            lowMemory = mem.lowMemory,
            appUptimeMs = now - Process.getStartElapsedRealtime(),
            deviceUptimeMs = now,
            httpPort = LocalHttpServer.PORT,
            playback = PlaybackMonitor.state,
            timestampMs = System.currentTimeMillis(),
        )
    }

    companion object {
        /** Адреса работающих интерфейсов, кроме петли. */
        fun addresses(): List<NetAddress> = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { nif ->
                    nif.inetAddresses.toList().filter { !it.isLinkLocalAddress }.map {
                        NetAddress(nif.name, it.hostAddress.orEmpty().substringBefore('%'), it is Inet6Address)
                    }
                }
        }.getOrDefault(emptyList())
    }
}
