package com.brirenix.android.update

import com.brirenix.android.core.KeyValueStore

/**
 * The app-update state, kept in memory and in [store] (key `update.state`), so the outcome of the
 * last update is still known after a restart.
 */
class UpdateStateStore(private val store: KeyValueStore) {
    @Volatile var current: UpdateState = store.getString(KEY)?.let { UpdateState.fromJson(it) } ?: UpdateState()
        private set

    /** Set by this process: a busy state left by an earlier process is not an update in progress. */
    @Volatile private var ownState = false

    /** An update is running now, in this process. */
    val running: Boolean get() = ownState && current.busy

    fun set(state: UpdateState) {
        current = state
        ownState = true
        store.putString(KEY, state.toJson())
    }

    companion object {
        const val KEY = "update.state"
    }
}
