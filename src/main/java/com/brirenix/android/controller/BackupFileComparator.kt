/*
 * Sorts files newest first by modification time; files that do not exist report 0 and sort last.
 */
package com.brirenix.android.controller

import java.io.File

internal class BackupFileComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int = compareValues(second.lastModified(), first.lastModified())
}
