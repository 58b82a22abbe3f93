/*
 * A zero-argument callback that hands the held bitmap to done with no error.
 */
package com.brirenix.android

import android.graphics.Bitmap

internal class CaptureLegacyDone(
  private val done: (Bitmap?, String?) -> Unit,
  private val bmp: Bitmap,
) : () -> Unit {
  override fun invoke() = done(bmp, null)
}
