package com.brirenix.android.update

import java.io.File

/**
 * A way to install a downloaded APK: through the controller service ([NovaStarInstaller]) or
 * through Android's PackageInstaller ([PackageInstallerInstaller]).
 */
interface AppInstaller {
    /** Method name for the status: `novastar` or `package_installer`. */
    val method: String

    /** The install goes through without a confirmation on screen. */
    val silent: Boolean

    /** Where the APK for this method is downloaded. */
    fun downloadDir(): File

    /** A precondition the user can fix in advance, as a message for the user; `null` when the install may start. */
    fun precheck(): String? = null

    /** Prepares the install of [apk]: a readiness error, or the `fire` action with its description. */
    fun prepare(apk: File): PreparedInstall
}
