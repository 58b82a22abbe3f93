/*
 * Rebuilds a captured frame into a rect-sized bitmap by copying the regions listed in a PitchPlan,
 * then reports that bitmap to done. A null capture or a failed allocation reports null with an
 * error.
 */
package com.brirenix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.brirenix.android.cloud.PitchPlan
import com.brirenix.android.cloud.ResolvedPitchMap
import com.brirenix.android.cloud.ViewRect

internal class PitchMapCapture(
  private val done: (Bitmap?, String?) -> Unit,
  private val rect: ViewRect,
  private val map: ResolvedPitchMap,
) : (Bitmap?, String?) -> Unit {
  override fun invoke(b: Bitmap?, e: String?) {
    if (b == null) return done(null, e)
    // Re-composite through the pure plan: each output op = grab the
    // source by its src rect, drop it at its clip rect.
    val out = try {
      Bitmap.createBitmap(rect.width, rect.height, Bitmap.Config.ARGB_8888)
    } catch (oom: OutOfMemoryError) {
      // Done gets null here, so the source is recycled now.
      b.recycle()
      return done(null, "мало памяти для снимка")
    }
    // Any area that no op covers stays black.
    out.eraseColor(Color.BLACK)
    val c = Canvas(out)
    val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    val plan = PitchPlan(map.map, rect)
    for (op in plan.ops) {
      val s = op.cell.src
      val d = op.clip
      // Each op scales its src rect into its clip rect, with filtering.
      c.drawBitmap(b, Rect(s.x, s.y, s.right, s.bottom),
          Rect(d.x, d.y, d.right, d.bottom), paint)
    }
    // The source is recycled only after every op has drawn from it.
    b.recycle()
    done(out, null)
  }
}
