package com.brirenix.android

import android.os.Handler
import android.os.Looper
import com.brirenix.android.cloud.CloudAgent
import com.brirenix.android.cloud.CloudState
import com.brirenix.android.cloud.CloudStatus
import com.brirenix.android.cloud.Manifest

/** События облака → живой экран плеера, на главном потоке; при подключении — отправка отчётов о сбоях. */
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
        // На связи — отчёты о сбоях, ждущие отправки.
        if (status.state == CloudState.CONNECTED) app.pendingCrashes()
        main.post { app.screen?.refreshOverlays() }
    }
}
