/*
 * Crops a captured bitmap to rect via activity.crop before passing it to done.
 */
package com.brirenix.android

import android.graphics.Bitmap
import com.brirenix.android.cloud.ViewRect

internal class CropOutput(
  private val done: (Bitmap?, String?) -> Unit,
  private val activity: MainActivity,
  private val rect: ViewRect,
) : (Bitmap?, String?) -> Unit {
  /**
   * A null bitmap skips the crop, and the error passes through unchanged.
   */
  override fun invoke(b: Bitmap?, e: String?) =
      done(b?.let { activity.crop(it, rect) }, e)
}
