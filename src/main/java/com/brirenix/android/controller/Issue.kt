package com.brirenix.android.controller

/** Замечание с уровнем; isError — уровень «error». */
data class Issue(val level: String, val text: String) {
    /**
     * Exact, case-sensitive match: "Error" or "warning" count as not an error.
     */
    val isError: Boolean get() = level == "error"
}
