package com.brirenix.android.cloud

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Convert an instant to the venue's wall clock in a named IANA zone, and parse the
 * time and date strings that schedules are matched against.
 */
object LocalClock {

    /** The zone for an IANA [id], falling back to the device default for a blank/unknown one. */
    fun zone(id: String?): TimeZone = when {
        id.isNullOrBlank() -> TimeZone.getDefault()
        else -> {
            // getTimeZone never throws, but a bad id silently becomes "GMT" — treat GMT as a
            // miss unless the caller actually asked for it, so a typo doesn't pin to UTC.
            val tz = TimeZone.getTimeZone(id.trim())
            // The id is trimmed before lookup, so " Europe/Paris " resolves, while an explicit
            // "gmt" in any case still yields GMT.
            if (tz.id == "GMT" && !id.trim().equals("GMT", ignoreCase = true)) TimeZone.getDefault() else tz
        }
    }

    /** Whether [id] is a recognised IANA zone id (not the silent "GMT" fallback). */
    fun isKnownZone(id: String): Boolean {
        val tz = TimeZone.getTimeZone(id.trim())
        // Must stay in step with the GMT test in zone, or a zone rejected here could still be
        // applied there.
        return tz.id != "GMT" || id.trim().equals("GMT", ignoreCase = true)
    }

    /** [epochMs] as `dow` (ISO 1=Mon..7=Sun), `min` (0..1439), and `date_ymd` in [tz]. */
    fun at(epochMs: Long, tz: TimeZone): LocalMoment {
        val cal = GregorianCalendar(tz).apply { timeInMillis = epochMs }
        val dow = isoDay(cal.get(Calendar.DAY_OF_WEEK))
        val min = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val sec = cal.get(Calendar.SECOND)
        val ymd = ymd(cal)
        // The previous local day, for a schedule window that crosses midnight.
        cal.add(Calendar.DAY_OF_MONTH, -1)
        return LocalMoment(dow, min, ymd, isoDay(cal.get(Calendar.DAY_OF_WEEK)), ymd(cal), sec)
    }

    /**
     * Packs the date as a decimal number, e.g. 2024-03-07 becomes 20240307, so plain integer
     * comparison orders dates.
     */
    private fun ymd(c: Calendar): Int =
        c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)

    /**
     * Calendar counts Sunday=1..Saturday=7; this maps Monday=2 to 1 and Sunday to 7.
     */
    private fun isoDay(calDay: Int): Int = if (calDay == Calendar.SUNDAY) 7 else calDay - 1

    // --- Schedule time/date string parsing ------------------------------------------------

    /** Parse `HH:MM` to minute-of-day, or null. `24:00` (end-of-day) is 1440. */
    fun parseHhMm(s: String?): Int? {
        val m = s?.let { Regex("""^\s*(\d{1,2}):(\d{2})\s*$""").find(it) } ?: return null
        val h = m.groupValues[1].toInt()
        val mi = m.groupValues[2].toInt()
        // Allows 0:00 through 24:00 only; "24:30" and "9:60" are rejected, and "7:05" gives 425.
        if (mi > 59 || h > 24 || (h == 24 && mi != 0)) return null
        return h * 60 + mi
    }

    /** Parse `YYYY-MM-DD` to `YYYYMMDD` (comparable with [LocalMoment.date]), or null. */
    fun parseDate(s: String?): Int? {
        val m = s?.let { Regex("""^\s*(\d{4})-(\d{2})-(\d{2})\s*$""").find(it) } ?: return null
        val y = m.groupValues[1].toInt()
        val mo = m.groupValues[2].toInt()
        val d = m.groupValues[3].toInt()
        // Day is checked only against 1..31, so "2024-02-31" is accepted as 20240231.
        if (mo !in 1..12 || d !in 1..31) return null
        return y * 10000 + mo * 100 + d
    }
}
