// Stand-in for androidx.media3.ui.DefaultTimeBar (media3 is not on Maven Central): a plain view.
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

class DefaultTimeBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs)
