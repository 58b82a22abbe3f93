package com.brirenix.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.widget.FrameLayout

import com.brirenix.android.cloud.PitchPlan

/**
 * Frame layout that, while a [plan] is set, lays its children out on the
 * plan's canvas and [dispatchDraw] draws them once per plan op, hard-clipped
 * and transformed instead of letting them spill their layout rect.
 */
class PitchMapLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** Placement to apply, or null for the normal full-bleed layout. */
    var plan: PitchPlan? = null
        set(p) {
            // Same plan means no layer change and no relayout.
            if (p == field) return
            field = p
            // Children already on a software layer are left as they are.
            val layerType = if (USE_CONTENT_LAYER && p != null) LAYER_TYPE_HARDWARE else LAYER_TYPE_NONE
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // Software layers are kept so children that need one stay software-rendered.
                if (child.layerType != layerType && child.layerType != LAYER_TYPE_SOFTWARE) {
                    child.setLayerType(layerType, null)
                }
            }
            requestLayout()
            invalidate()
        }

    val active: Boolean get() = plan != null

    private var invalidating = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val p = plan ?: run { super.onMeasure(widthMeasureSpec, heightMeasureSpec); return }
        // Children are laid out on the plan's canvas size regardless of the size this layout is
        // given.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(p.canvasWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(p.canvasHeight, MeasureSpec.EXACTLY)
        )
        // The layout itself still takes its parent's size; only the children see the canvas size.
        setMeasuredDimension(
            getDefaultSize(0, widthMeasureSpec),
            getDefaultSize(0, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val p = plan ?: run { super.onLayout(changed, l, t, r, b); return }
        super.onLayout(changed, 0, 0, p.canvasWidth, p.canvasHeight)
    }

    override fun dispatchDraw(canvas: Canvas) {
        val p = plan ?: run { super.dispatchDraw(canvas); return }
        // One drawing time for all ops keeps animations in step across cells.
        val time = drawingTime
        for (op in p.ops) {
            val tr = op.transform
            val save = canvas.save()
            // Clip before transform, so the clip is in this layout's coordinates while the
            // transform maps canvas space into the cell.
            canvas.clipRect(op.clip.x, op.clip.y, op.clip.right, op.clip.bottom)
            canvas.translate(tr.tx, tr.ty)
            canvas.scale(tr.sx, tr.sy)
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                // Invisible children with a running animation are still drawn so the animation can
                // finish.
                if (child.visibility != VISIBLE && child.animation == null) continue
                drawChild(canvas, child, time)
            }
            canvas.restoreToCount(save)
        }
    }

    /**
     * Draws every visible child onto [canvas]: translated to the child's
     * laid-out origin, with its matrix applied, and without the plan's clips.
     */
    fun drawCanvasImage(canvas: Canvas) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != VISIBLE) continue
            val save = canvas.save()
            canvas.translate(child.left.toFloat(), child.top.toFloat())
            // Applies the child's own translation, scale and rotation, which child.draw does not
            // apply by itself.
            canvas.concat(child.matrix)
            // Each child stays in its own bounds, as ViewGroup.drawChild keeps it.
            canvas.clipRect(0, 0, child.width, child.height)
            child.draw(canvas)
            canvas.restoreToCount(save)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun invalidateChildInParent(location: IntArray, dirty: Rect): ViewParent? {
        val parent = super.invalidateChildInParent(location, dirty)
        // One dirty child area may appear in several cells under the transform, so the whole
        // layout is redrawn.
        if (plan != null) invalidateAllCells()
        return parent
    }

    override fun onDescendantInvalidated(child: View, target: View) {
        super.onDescendantInvalidated(child, target)
        if (plan != null) invalidateAllCells()
    }

    /**
     * A child change may show up in several plan cells, so the whole layout is
     * redrawn; [invalidating] guards against re-entrant invalidation.
     */
    private fun invalidateAllCells() {
        // invalidate can call back into the parent path; the flag stops that recursion.
        if (invalidating) return
        invalidating = true
        try {
            invalidate()
        } finally {
            invalidating = false
        }
    }

    companion object {
        /** Draws children through hardware layers while a plan is set. */
        const val USE_CONTENT_LAYER = true
    }
}
