package com.brirenix.android.core

import android.os.SystemClock
import java.io.File

/**
 * Best-effort temperature and CPU load readings from sysfs and procfs. Values that
 * cannot be read cheaply return null rather than a made-up number.
 *
 * Load deltas are kept per instance between [read] calls.
 */
class SystemSensors(
    private val readFile: (String) -> String? = { p ->
        runCatching { File(p).readText() }.getOrNull()
    },
    private val listDir: (String) -> List<String> = { p ->
        File(p).list()?.sorted().orEmpty()
    },
    private val cores: Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(1),
    private val appCpuMs: () -> Long = { android.os.Process.getElapsedCpuTime() },
    private val clockMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    /** Temperature and CPU load, each paired with which source produced it. */
    data class Reading(
        val tempC: Int?,
        val tempSource: String?,
        val cpuLoad: Int?,
        val cpuSource: String?,
    )

    // Temperature files found on first use
    private var tempPaths: List<String>? = null

    // Cumulative counters from the previous "cpu " line of /proc/stat. Load is the difference
    // between two reads, so the first read yields no value.
    private var prevStat: LongArray? = null

    // Pair of (wall-clock ms, app CPU ms) from the previous app-load sample.
    private var prevApp: Pair<Long, Long>? = null

    // Synchronized because every read mutates the cached paths and the previous-sample state.
    @Synchronized
    fun read(): Reading {
        val (temp, tempSource) = temperature()
        val (load, loadSource) = cpuLoad()
        return Reading(temp, tempSource, load, loadSource)
    }

    /**
     * The temperature files are discovered once and re-read from the same paths.
     *
     * Picks the hottest CPU-like zone when such zones exist, else the hottest zone overall.
     */
    internal fun temperature(): Pair<Int?, String?> {
        // Discovery always returns at least one path, so it runs only once per instance.
        val paths = tempPaths ?: discoverTemps().also { tempPaths = it }
        val readings = paths.mapNotNull { p -> parseTemp(readFile(p))?.let { Triple(p, it, isCpuLike(p)) } }
        // Falls back to all zones when none of the readable ones look CPU-like.
        val pool = readings.filter { it.third }.ifEmpty { readings }
        val best = pool.maxByOrNull { it.second }
        return Pair(best?.second, best?.first)
    }

    private fun discoverTemps(): List<String> {
        val found = mutableListOf<String>()
        val thermalZones = listDir("/sys/class/thermal")
            .filter { it.startsWith("thermal_zone") }
            .map { "/sys/class/thermal/$it/temp" }
        thermalZones.forEach { found += it }
        val hwmons = listDir("/sys/class/hwmon").flatMap { h ->
            listDir("/sys/class/hwmon/$h").filter { it.startsWith("temp") && it.endsWith("_input") }
                .map { "/sys/class/hwmon/$h/$it" }
        }
        hwmons.forEach { found += it }
        if (found.isEmpty()) {
            // Nothing could be listed: fall back to the conventional first zone.
            found += "/sys/class/thermal/thermal_zone0/temp"
        }
        return found
    }

    private fun isCpuLike(path: String): Boolean {
        val zoneDir = path.substringBeforeLast('/')
        // Thermal zones name themselves in "type" and hwmon devices in "name", so both are tried.
        val type = (readFile("$zoneDir/type") ?: readFile("$zoneDir/name").orEmpty())
            .trim().lowercase()
        return listOf("cpu", "soc", "cluster", "a53", "a55", "a73", "big", "little", "core")
            .any { it in type }
    }

    internal fun cpuLoad(): Pair<Int?, String?> {
        // On the first call procStat only records a baseline and returns null, so that reading
        // comes from loadavg. appLoad is sampled only when both earlier sources fail, so its
        // baseline can be old.
        procStat()?.let { return it to "system" }
        loadAvg()?.let { return it to "loadavg" }
        appLoad()?.let { return it to "app" }
        return null to null
    }

    private fun procStat(): Int? {
        val line = readFile("/proc/stat")?.lineSequence()?.firstOrNull { it.startsWith("cpu ") }
            ?: return null
        // Fields are cpu ticks in /proc/stat order: index 3 is idle and index 4 is iowait.
        val v = line.trim().split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }.toLongArray()
        if (v.size < 4) return null
        val prev = prevStat
        prevStat = v
        // A changed field count would misalign the delta, so that sample only becomes the new
        // baseline.
        if (prev == null || prev.size != v.size) return null
        val idle = v[3] + v.getOrElse(4) { 0 } - (prev[3] + prev.getOrElse(4) { 0 })
        val total = v.sum() - prev.sum()
        if (total <= 0) return null
        // Example: 200 total ticks with 150 idle gives (50*100)/200 = 25.
        return ((total - idle) * 100 / total).toInt().coerceIn(0, 100)
    }

    private fun loadAvg(): Int? {
        val first = readFile("/proc/loadavg")?.trim()?.split(Regex("\\s+"))?.firstOrNull()
        val load1 = first?.toDoubleOrNull() ?: return null
        // Example: a 1-minute load of 1.5 on 4 cores gives 150/4 = 37. Loads above the core count
        // clamp to 100.
        return (load1 * 100 / cores).toInt().coerceIn(0, 100)
    }

    private fun appLoad(): Int? {
        val now = clockMs() to appCpuMs()
        val prev = prevApp
        prevApp = now
        if (prev == null) return null
        val wall = now.first - prev.first
        if (wall <= 0) return null
        // Example: 500 ms of app CPU over 1000 ms of wall time on 2 cores gives 50000/2000 = 25.
        return (((now.second - prev.second) * 100) / (wall * cores)).toInt().coerceIn(0, 100)
    }

    companion object {
        /** sysfs readings are milli-C (65000); some vendors report plain degrees. */
        fun parseTemp(raw: String?): Int? {
            val value = raw?.trim()?.toLongOrNull() ?: return null
            // Example: 65000 becomes 65, while 45 stays 45. A value of exactly ±1000 is not
            // scaled, so it falls outside 1..150 and reads as null.
            val deg = if (value > 1000 || value < -1000) value / 1000 else value
            // Sanity floor so a stray 0 reads as "unknown", not 0 °C.
            return deg.toInt().takeIf { it in 1..150 }
        }
    }
}
