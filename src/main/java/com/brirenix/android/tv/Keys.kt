package com.brirenix.android.tv

/** Коды клавиш в чистом числовом виде — без зависимости от android.view.KeyEvent. */
object Keys {
    const val DPAD_CENTER = 23
    const val DPAD_UP = 19
    const val DPAD_DOWN = 20
    const val DPAD_LEFT = 21
    const val DPAD_RIGHT = 22
    const val ENTER = 66
    const val NUMPAD_ENTER = 160
    const val BUTTON_A = 96          // кнопка A геймпада
    const val BACK = 4               // «Назад»
    const val ESCAPE = 111
    /**
     * Menu and Settings both open and close the overlay, so the user needs no long press.
     */
    const val MENU = 82              // кнопка Menu/Options пульта и геймпада
    const val SETTINGS = 176         // системная клавиша Settings

    /**
     * Any of these four codes acts as OK, so a long press or selection works from a remote, a
     * keyboard or a gamepad.
     */
    val OK = setOf(DPAD_CENTER, ENTER, NUMPAD_ENTER, BUTTON_A)
}
