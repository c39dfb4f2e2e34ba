/*
 * A zero-argument function object that calls click_flipcard on the given Card.
 */
package com.norvira.quiz_germany

class CardOnCreate10(private val receiver: Card) : Function0<Unit> {
    override fun invoke() {
        receiver.click_flipcard()
    }
}
