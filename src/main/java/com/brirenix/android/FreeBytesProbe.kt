/*
 * A function object that returns freeBytes for the given directory.
 */
package com.brirenix.android

import com.brirenix.android.cloud.freeBytes
import java.io.File

internal object FreeBytesProbe : (File) -> Long {
  override fun invoke(dir: File) = freeBytes(dir)
}
