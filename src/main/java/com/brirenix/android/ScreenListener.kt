package com.brirenix.android

import com.brirenix.android.cloud.CloudAgent
import com.brirenix.android.cloud.CloudState
import com.brirenix.android.cloud.CloudStatus
import com.brirenix.android.cloud.Manifest

/** События облака → живой экран плеера, на главном потоке; при подключении — отправка отчётов о сбоях. */
internal class ScreenListener(private val app: BrireNixApp) : CloudAgent.Listener {
    override fun onContentApplied(manifest: Manifest) {
        // The manifest's rotation, viewport, pitch map and UI rotation take effect with its content.
        app.onScreen {
            it.reloadLayout()
            it.reloadContent()
        }
    }

    override fun onPairingChanged(paired: Boolean) {
        app.onScreen {
            it.reloadContent()
            it.refreshOverlays()
        }
    }

    override fun onCloudStatus(status: CloudStatus) {
        // На связи — отчёты о сбоях, ждущие отправки.
        if (status.state == CloudState.CONNECTED) app.pendingCrashes()
        app.onScreen { it.refreshOverlays() }
    }
}
