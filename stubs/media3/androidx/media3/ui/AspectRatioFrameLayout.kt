// Stand-in for androidx.media3.ui.AspectRatioFrameLayout (media3 is not on Maven Central): the
// resize modes PlayerView takes.
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class AspectRatioFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    companion object {
        /** Fits inside the view, keeping the aspect ratio. */
        const val RESIZE_MODE_FIT = 0
        /** Fills the view, stretching the picture. */
        const val RESIZE_MODE_FILL = 3
        /** Fills the view, keeping the aspect ratio and cropping. */
        const val RESIZE_MODE_ZOOM = 4
    }
}
