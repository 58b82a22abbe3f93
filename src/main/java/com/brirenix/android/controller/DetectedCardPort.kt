/*
 * Selects a detected card's port as a comparable sort key.
 */
package com.brirenix.android.controller

internal object DetectedCardPort : (DetectedCard) -> Comparable<*> {
    override fun invoke(card: DetectedCard) = card.port
}
