package com.brirenix.android

import android.os.Handler
import android.os.Looper
import com.brirenix.android.cloud.CloudAgent
import com.brirenix.android.cloud.CloudStatus
import com.brirenix.android.cloud.Manifest

/** События облака → живой экран плеера, на главном потоке. */
internal class ScreenListener(private val app: BrireNixApp) : CloudAgent.Listener {
    private val main = Handler(Looper.getMainLooper())

    override fun onContentApplied(manifest: Manifest) {
        main.post { app.screen?.reloadContent() }
    }

    override fun onPairingChanged(paired: Boolean) {
        main.post {
            app.screen?.reloadContent()
            app.screen?.refreshOverlays()
        }
    }

    override fun onCloudStatus(status: CloudStatus) {
        main.post { app.screen?.refreshOverlays() }
    }
}
