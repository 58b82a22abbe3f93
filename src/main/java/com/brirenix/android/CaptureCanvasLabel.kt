/*
 * Forwards a capture result, bitmap or error, to done tagged "canvas".
 */
package com.brirenix.android

import android.graphics.Bitmap

internal class CaptureCanvasLabel(
  private val done: (Bitmap?, String?, String) -> Unit,
) : (Bitmap?, String?) -> Unit {
  override fun invoke(b: Bitmap?, e: String?) = done(b, e, "canvas")
}
