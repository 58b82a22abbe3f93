/*
 * Builds a card's display label with the port shown one-based: port 0 and index 3 give "1/3 …".
 */
package com.brirenix.android.controller

internal object CardReadLabel : (CardOperations.Card) -> CharSequence {
    override fun invoke(card: CardOperations.Card): CharSequence =
        "${card.port + 1}/${card.index} ${card.model} online=${card.online}"
}
