/*
 * Converts key codes, repeat counts and timestamps into KeyResult values for an overlay menu,
 * tracking visibility, the selected row and an OK-press timer. onKeyDown records the OK press time
 * and which key opened or closed the menu. onKeyUp reads that state to select, open on a long
 * press, or swallow the release. Down and up events must therefore arrive as matching pairs.
 */
package com.brirenix.android.tv

/**
 * Чистая логика управления оверлей-меню. Состояния:
 *  - видимое меню: стрелки двигают выбор; OK выбирает; Назад / Esc / Меню / Settings закрывают;
 *  - скрытое: OK/Enter удержание ≥ longPressMs открывает; Меню/Settings открывают.
 */
class OverlayKeyLogic(
    private val longPressMs: Long = 700L,
    itemCount: Int = 1,
) {
    var visible = false
        private set
    /**
     * Changing this does not adjust selected; select clamps against the current value.
     */
    var itemCount: Int = itemCount
    var selected = 0
        private set

    /**
     * Time of the first OK press, or -1 when no press is recorded.
     */
    private var downAt = -1L
    private var longFired = false
    /**
     * Key whose release must be eaten because its press opened or closed the menu; -1 means none.
     */
    private var swallowUpCode = -1
    /** Было ли меню открыто в момент нажатия OK. */
    private var okDownWhileVisible = false

    fun open() { visible = true; selected = 0 }
    /**
     * Resetting downAt here means a later OK release is eaten as one with no recorded press.
     */
    fun close() { visible = false; downAt = -1L; longFired = false }
    fun select(index: Int) { if (itemCount > 0) selected = index.coerceIn(0, itemCount - 1) }

    fun onKeyDown(code: Int, repeatCount: Int, nowMs: Long): KeyResult {
        if (code in Keys.OK) return okDown(repeatCount, nowMs)
        if (!visible) {
            if (code == Keys.MENU || code == Keys.SETTINGS) {
                // Only the first press opens the menu, and auto-repeats are eaten.
                return if (repeatCount == 0) { open(); swallowUpCode = code; KeyResult(OverlayAction.OPEN, true) }
                else KeyResult.EAT
            }
            return KeyResult.PASS
        }
        // меню открыто
        return when (code) {
            Keys.DPAD_UP -> move(-1)
            Keys.DPAD_DOWN -> move(1)
            Keys.DPAD_LEFT, Keys.DPAD_RIGHT -> KeyResult.EAT
            Keys.BACK, Keys.MENU, Keys.ESCAPE, Keys.SETTINGS -> {
                // Remembering the code means the release is still eaten after the menu is hidden.
                if (repeatCount == 0) { close(); swallowUpCode = code; KeyResult(OverlayAction.CLOSE, true) } else KeyResult.EAT
            }
            else -> KeyResult.PASS
        }
    }

    fun onKeyUp(code: Int, nowMs: Long): KeyResult {
        if (code in Keys.OK) return okUp(nowMs)
        // This is checked before visibility because the menu state flipped between press and
        // release.
        if (code == swallowUpCode) { swallowUpCode = -1; return KeyResult.EAT }
        if (!visible && code != Keys.MENU && code != Keys.SETTINGS) return KeyResult.PASS
        return when (code) {
            Keys.DPAD_UP, Keys.DPAD_DOWN, Keys.DPAD_LEFT, Keys.DPAD_RIGHT,
            Keys.BACK, Keys.MENU, Keys.ESCAPE, Keys.SETTINGS -> KeyResult.EAT
            else -> KeyResult.PASS
        }
    }

    private fun move(d: Int): KeyResult {
        // Wraps in both directions. With 4 items, moving -1 from 0 gives ((-1 % 4) + 4) % 4 = 3,
        // since Kotlin's % keeps the sign of the dividend.
        if (itemCount > 0) selected = (((selected + d) % itemCount) + itemCount) % itemCount
        return KeyResult(if (d < 0) OverlayAction.UP else OverlayAction.DOWN, true)
    }

    private fun okDown(repeatCount: Int, now: Long): KeyResult {
        // The downAt < 0 case restarts timing for repeats that arrive after close cleared the
        // press.
        if (repeatCount == 0 || downAt < 0) {
            downAt = now
            // Запоминаем, было ли меню открыто в момент нажатия:
            // SELECT выдаётся только в этом случае. См. okUp.
            okDownWhileVisible = visible
            longFired = false
            return KeyResult.EAT
        }
        // With longPressMs 700 and a press at 1000, the first repeat at or after 1700 opens the
        // menu. longFired stops later repeats from firing again.
        if (!visible && !longFired && now - downAt >= longPressMs) {
            longFired = true
            open()
            return KeyResult(OverlayAction.OPEN, true)
        }
        return KeyResult.EAT
    }

    private fun okUp(now: Long): KeyResult {
        val wasDown = downAt
        val wasLong = longFired
        val wasVisibleAtDown = okDownWhileVisible
        downAt = -1L; longFired = false
        if (wasDown < 0) return KeyResult.EAT   // отпускание без зафиксированного нажатия
        // The press already opened the menu, so its release must not also select.
        if (wasLong) return KeyResult.EAT
        if (!visible) {
            // This covers holds that produced no repeats. For example, down at 1000 and up at 1800
            // still opens the menu.
            val held = now - wasDown
            if (held >= longPressMs) { open(); return KeyResult(OverlayAction.OPEN, true) }
            return KeyResult.EAT
        }
        // Меню открыто: выбор срабатывает, только если OK нажали уже при открытом меню.
        return if (wasVisibleAtDown) KeyResult(OverlayAction.SELECT, true) else KeyResult.EAT
    }
}
