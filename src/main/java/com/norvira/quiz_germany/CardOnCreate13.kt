/*
 * A zero-argument function object that calls click_missed on the given Card.
 */
package com.norvira.quiz_germany

class CardOnCreate13(private val receiver: Card) : Function0<Unit> {
    override fun invoke() {
        receiver.click_missed()
    }
}
