/*
 * Selects a detected card's index as a comparable sort key.
 */
package com.brirenix.android.controller

internal object DetectedCardIndex : (DetectedCard) -> Comparable<*> {
    override fun invoke(card: DetectedCard) = card.index
}
