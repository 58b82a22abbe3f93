package com.brirenix.android.cloud

/** Per-item schedule — a time-of-day [TimeWindow] plus an optional inclusive calendar-date range. */
data class ItemSchedule(
    val window: TimeWindow,
    val dateFrom: Int?,
    val dateTo: Int?,
) {
    /**
     * Both date bounds are inclusive, and a null bound leaves that side open.
     */
    fun matches(m: LocalMoment) = window.matches(m) {
        (dateFrom == null || it >= dateFrom) && (dateTo == null || it <= dateTo)
    }

    companion object {
        /**
         * Returns null when [m] is null — "no schedule". A present-but-unparseable
         * time/date is dropped (the field is then unbounded) and a warning is added
         * to [warnings] when given. [label] prefixes warnings.
         */
        fun fromMap(
            m: Map<String, Any?>?,
            warnings: MutableList<String>? = null,
            label: String = "",
        ): ItemSchedule? {
            m ?: return null
            // toString lets numeric map values parse the same way as strings.
            fun rawStr(k: String) = m[k]?.toString()
            fun hm(k: String): Int? = rawStr(k)?.let {
                LocalClock.parseHhMm(it) ?: run { warnings?.add("$label: bad schedule.$k '$it'"); null }
            }
            fun date(k: String): Int? = rawStr(k)?.let {
                LocalClock.parseDate(it) ?: run { warnings?.add("$label: bad schedule.$k '$it'"); null }
            }
            // A missing or bad from/to falls back to 0 or 1440, leaving that end of the window
            // unbounded.
            return ItemSchedule(TimeWindow(TimeWindow.parseDays(m["days"]), hm("from") ?: 0, hm("to") ?: 1440),
                date("date_from"), date("date_to"))
        }
    }
}
