package com.brirenix.android

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * HOME activity-alias к [MainActivity] (в манифесте выключен): включённый предлагает
 * плеер системе как домашний экран.
 */
object HomeAlias {
    const val NAME = "com.brirenix.android.HomeAlias"

    fun component(context: Context): ComponentName = ComponentName(context, NAME)

    fun isEnabled(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(component(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    fun set(context: Context, enabled: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            component(context),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
