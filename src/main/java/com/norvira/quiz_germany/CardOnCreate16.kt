/*
 * A zero-argument function object that calls click_backcardnext on the given Card.
 */
package com.norvira.quiz_germany

class CardOnCreate16(private val receiver: Card) : Function0<Unit> {
    override fun invoke() {
        receiver.click_backcardnext()
    }
}
