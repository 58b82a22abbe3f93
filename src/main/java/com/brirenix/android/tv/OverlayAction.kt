/*
 * Actions the key logic hands to the UI to perform.
 */
package com.brirenix.android.tv

enum class OverlayAction { NONE, OPEN, CLOSE, UP, DOWN, SELECT }
