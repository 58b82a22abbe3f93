package com.brirenix.android

import android.graphics.Bitmap

/** Screenshot callbacks report a source ("canvas" / "output")
 *  with either a bitmap or an error. */
internal class CaptureOutputLabel(
  private val done: (Bitmap?, String?, String) -> Unit,
) : (Bitmap?, String?) -> Unit {
  /**
   * Tags results from the output path with "output"; bitmap and error pass through unchanged.
   */
  override fun invoke(b: Bitmap?, e: String?) = done(b, e, "output")
}
