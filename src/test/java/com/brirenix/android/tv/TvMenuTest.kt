/*
 * Sends hand-built key events through the activity's dispatchKeyEvent and finds the remote menu by
 * scanning the view tree for a visible TextView ending in TvMenu.HINT. In Edition.TV a held OK key
 * opens the menu and its release selects nothing. Later OK presses change the rotation override,
 * and the volume key is not consumed. Without setting Edition.TV, neither a held OK nor MENU opens
 * anything.
 */
package com.brirenix.android.tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brirenix.android.AppHarness
import com.brirenix.android.core.Edition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvMenuTest {
    private val h = AppHarness()
    private val activity = h.activity.get()

    @After
    fun stop() = h.close()

    /** Sends the remote's key as the system delivers it; [repeat] > 0 marks a held key. */
    private fun key(code: Int, action: Int, atMs: Long, repeat: Int = 0): Boolean =
        activity.dispatchKeyEvent(KeyEvent(0, atMs, action, code, repeat))

    /**
     * A short press: down, then up 100 ms later.
     */
    private fun press(code: Int, atMs: Long) {
        key(code, KeyEvent.ACTION_DOWN, atMs)
        key(code, KeyEvent.ACTION_UP, atMs + 100)
    }

    /** The visible menu's text; null while it is closed. */
    private fun menu(v: View = activity.window.decorView): String? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.endsWith(TvMenu.HINT) -> v.text.toString()
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { menu(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun longOkOpensTheMenuAndSelectTurnsTheLocalRotation() {
        h.app.edition = Edition.TV
        // A short OK press does not open the menu.
        press(KeyEvent.KEYCODE_DPAD_CENTER, 1_000)
        assertNull(menu())
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, 2_000)
        // The repeat 750 ms after the down marks a held key and opens the menu.
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, 2_750, repeat = 1)
        assertTrue(menu()!!.startsWith("▶ Поворот экрана: как в облаке (0°)"))
        // The release of the long press selects nothing.
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP, 2_800)
        assertNull(h.app.rotation.getOverride())

        // Each OK press on the rotation item steps the override, first to 0, then to 90°.
        press(KeyEvent.KEYCODE_DPAD_CENTER, 3_000)
        assertEquals(0, h.app.rotation.getOverride())
        press(KeyEvent.KEYCODE_DPAD_CENTER, 3_500)
        assertTrue(menu()!!.startsWith("▶ Поворот экрана: 90°"))

        press(KeyEvent.KEYCODE_DPAD_UP, 4_000)
        assertTrue(menu()!!.contains("▶ Закрыть"))
        // While the menu is open the volume key is not consumed.
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN, 4_500))
        press(KeyEvent.KEYCODE_DPAD_CENTER, 5_000)
        assertNull(menu())
    }

    @Test
    fun ledEditionHasNoRemoteMenu() {
        // A held OK key opens no menu here, and neither does MENU.
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, 1_000)
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN, 2_000, repeat = 1)
        assertNull(menu())
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP, 2_100)
        press(KeyEvent.KEYCODE_MENU, 3_000)
        assertNull(menu())
    }
}
