package com.brirenix.android.admin

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import com.brirenix.android.AppHarness
import com.brirenix.android.HomeAlias
import com.brirenix.android.MainActivity
import com.brirenix.android.PlayerService
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.cloud.CloudStub

@RunWith(RobolectricTestRunner::class)
class OwnerSetupTest {
    private val dir: File = Files.createTempDirectory("cloud").toFile()
    private val clouds = mutableListOf(CloudStub(dir).start())
    private val cloud = clouds[0]
    private val h = AppHarness()
    private val app = h.app

    @After
    fun stop() {
        h.close()
        clouds.forEach { it.shutdown() }
    }

    /** The SETUP broadcast as `adb shell am broadcast -n …/.admin.SetupReceiver` sends it: explicit, ordered. */
    private fun setup(vararg extras: Pair<String, String>): Pair<Int, JSONObject> {
        // The intent names SetupReceiver explicitly rather than relying on an intent filter.
        val intent = Intent("com.brirenix.android.SETUP").setComponent(ComponentName(app, SetupReceiver::class.java))
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        var reply: Pair<Int, JSONObject>? = null
        // The final receiver runs after SetupReceiver and reads the result code and data it set,
        // parsing the data as JSON.
        app.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                reply = resultCode to JSONObject(resultData)
            }
        }, null, 0, null, null)
        // Pumps until the final receiver has run.
        h.pumpUntil(25_000) { reply != null }
        return reply!!
    }

    @Test
    fun setupBroadcastPairsWithTheCloudAndReplies() {
        val code = cloud.pairing.newPairCode("Экран 7")
        val (result, json) = setup("server" to cloud.baseUrl, "pair_code" to code)
        // On failure, the message shows the full reply JSON.
        assertEquals(json.toString(), SetupReply.RESULT_OK, result)
        assertTrue(json.getBoolean("ok") && json.getBoolean("paired") && !json.getBoolean("pair_pending"))
        assertEquals("Экран 7", json.getString("name"))
        assertEquals(cloud.baseUrl, json.getString("server"))
        assertFalse(json.getBoolean("device_owner"))
        assertTrue(app.agent.isPaired)
        // The stored lastSetup is the same JSON as the reply.
        assertEquals(json.toString(), JSONObject(app.ownerSettings.lastSetup).toString())
    }

    @Test
    fun wrongCodeRepliesPairFailedAndBadArgsReplyTwo() {
        val (result, json) = setup("server" to cloud.baseUrl, "pair_code" to "AAAA-BBBB")
        assertEquals(SetupReply.RESULT_PAIR_FAILED, result)
        assertFalse(json.getBoolean("paired") || json.getBoolean("pair_pending"))
        // A refused code leaves no pending pair, unlike a network failure.
        assertNull(app.ownerSettings.pendingPair)
        // An unparseable kiosk value fails argument checks before any pairing, so paired is null
        // and the error names kiosk.
        val (bad, badJson) = setup("kiosk" to "может быть")
        assertEquals(SetupReply.RESULT_BAD_ARGS, bad)
        assertTrue(badJson.isNull("paired") && badJson.getString("error").startsWith("kiosk"))
    }

    @Test
    fun networkFailureLeavesAPendingPairThatTheServiceCompletes() {
        // Takes a free port and closes it, so nothing listens there and the connection fails.
        val port = ServerSocket(0).use { it.localPort }
        val (result, json) = setup("server" to "http://127.0.0.1:$port", "pair_code" to "K7QF-29MX")
        assertEquals(SetupReply.RESULT_PAIR_FAILED, result)
        assertTrue(json.getBoolean("pair_pending"))
        assertEquals("K7QF-29MX", app.ownerSettings.pendingPair?.code)

        clouds += CloudStub(dir).start(port).also { it.pairing.addPairCode("K7QF29MX", "Поздний") }
        PlayerService.start(app, awaitSetup = true)
        // Delivers the intent that start() queued to the harness's service.
        h.service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        h.pumpUntil { app.agent.isPaired && app.ownerSettings.pendingPair == null }
        assertEquals("Поздний", app.agent.deviceName)
        // Once paired, the service launches MainActivity.
        h.pumpUntil { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun provisioningStepsReturnTheirResultsAndRunTheSetup() {
        val code = cloud.pairing.newPairCode("Киоск")
        val extras = PersistableBundle().apply {
            putString("lc_server", cloud.baseUrl)
            putString("lc_pair_code", code)
            putBoolean("lc_kiosk", true)
        }
        // Each step builds the activity with the admin-extras bundle and returns its shadow, so
        // the test can read the result it set.
        fun step(action: String, type: Class<out Activity> = ProvisioningActivity::class.java) =
            shadowOf(Robolectric.buildActivity(type, Intent(action).putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras)).setup().get())

        val mode = step(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
        assertEquals(Activity.RESULT_OK, mode.resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, mode.resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, 0))
        // The extras come back in the result, unchanged in their pair code.
        val back = mode.resultIntent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle::class.java)
        assertEquals(code, back?.getString("lc_pair_code"))

        val compliance = step(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
        assertEquals(Activity.RESULT_OK, compliance.resultCode)
        // Compliance runs the setup itself: it pairs and stores the kiosk flag.
        h.pumpUntil { app.agent.isPaired }
        assertTrue(app.ownerSettings.kiosk)
        // The setup then starts the service with the await-setup flag.
        h.pumpUntil { shadowOf(app).nextStartedService?.getBooleanExtra(PlayerService.EXTRA_AWAIT_SETUP, false) == true }

        assertEquals(Activity.RESULT_OK, step("android.app.action.PROVISIONING_SUCCESSFUL", ProvisioningDoneActivity::class.java).resultCode)
        // An unrelated action is cancelled.
        assertEquals(Activity.RESULT_CANCELED, step("android.intent.action.VIEW").resultCode)
    }

    @Test
    fun kioskAndLauncherPoliciesApplyOnlyForTheDeviceOwner() {
        fun options(body: String): JSONObject {
            val (status, reply) = h.call("POST", "/api/device_owner", body, pin = app.pin.pin())
            assertEquals(reply, 200, status)
            return JSONObject(reply).getJSONObject("device_owner")
        }
        val screen = shadowOf(h.activity.get())
        // Without device ownership, kiosk is reported off despite the request.
        assertFalse(options("""{"kiosk":true}""").getBoolean("kiosk"))
        // Idles so any lock-task start would already have happened.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(screen.isLockTask)

        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(app, PlayerAdminReceiver::class.java)
        // The shadow now reports the admin receiver as device owner.
        shadowOf(dpm).setDeviceOwner(admin)
        // Only launcher is sent; the reply reports kiosk on as well.
        val on = options("""{"launcher":true}""")
        assertTrue(on.getBoolean("device_owner") && on.getBoolean("kiosk") && on.getBoolean("launcher"))
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        assertTrue(HomeAlias.isEnabled(app) && app.ownerSettings.aliasByOwner)
        h.pumpUntil { screen.isLockTask }

        // Turning both off clears the lock-task packages and disables the home alias.
        options("""{"kiosk":false,"launcher":false}""")
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        assertFalse(HomeAlias.isEnabled(app))
        h.pumpUntil { !screen.isLockTask }
    }
}
