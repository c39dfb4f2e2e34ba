/*
 * A zero-argument function object that calls click_link2 on the given Card.
 */
package com.norvira.quiz_germany

class CardOnCreate18(private val receiver: Card) : Function0<Unit> {
    override fun invoke() {
        receiver.click_link2()
    }
}
