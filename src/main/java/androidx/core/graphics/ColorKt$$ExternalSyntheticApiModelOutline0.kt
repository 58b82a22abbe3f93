/*
 * Builds three platform objects, a JobWorkItem from an Intent, a ShortcutInfo.Builder from a
 * context and string, and a MediaSession, through static overloads of one name, plus an empty
 * no-argument overload.
 */
package androidx.core.graphics

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.media.session.MediaSession
import android.os.Bundle

// Outlined calls to platform APIs, kept apart so callers don't reference newer classes directly.
public object `ColorKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun m() {
    }

    @JvmStatic
    public fun m(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    public fun m(context: Context, s: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, s)
    }

    /**
     * The nullable bundle is passed to the MediaSession constructor as given, with no default
     * supplied.
     */
    @JvmStatic
    public fun m(context: Context, s: String, bundle: Bundle?): MediaSession {
        return MediaSession(context, s, bundle)
    }
}
