package com.brirenix.android.update

/** App version `a.b.c` (three non-negative numbers), compared part by part from the left. */
data class AppVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<AppVersion> {
    override fun compareTo(other: AppVersion): Int = compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch })

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        private val FORMAT = Regex("^(\\d+)\\.(\\d+)\\.(\\d+)$")

        /** Strictly digits `a.b.c`; anything else (numbers beyond Int too) gives null. */
        fun parse(s: String): AppVersion? {
            val parts = FORMAT.matchEntire(s)?.groupValues?.drop(1)?.map { it.toIntOrNull() ?: return null } ?: return null
            return AppVersion(parts[0], parts[1], parts[2])
        }
    }
}
