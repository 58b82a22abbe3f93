/*
 * Adapts ContentCache.isCacheFile into a plain (File) -> Boolean function object.
 */
package com.brirenix.android

import com.brirenix.android.cloud.ContentCache
import java.io.File

internal object CacheFileCheck : (File) -> Boolean {
  override fun invoke(f: File) = ContentCache.isCacheFile(f)
}
