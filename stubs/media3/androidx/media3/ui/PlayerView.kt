// Stand-in for androidx.media3.ui.PlayerView (media3 is not on Maven Central): a black frame that
// holds the player whose picture it would show.
package androidx.media3.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var player: Player? = null

    /** Whether the playback controls may show; there are none to show here. */
    var useController = true

    /** How the picture fits the view, one of [AspectRatioFrameLayout]'s RESIZE_MODE_ values. */
    var resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

    init {
        setBackgroundColor(Color.BLACK)
    }

    companion object {
        /** Moves [player]'s output from [oldView] to [newView]. */
        @JvmStatic
        fun switchTargetView(player: Player, oldView: PlayerView?, newView: PlayerView?) {
            if (oldView === newView) return
            newView?.player = player
            oldView?.player = null
        }
    }
}
