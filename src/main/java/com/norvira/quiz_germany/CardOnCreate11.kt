/*
 * A zero-argument function object that calls click_gotit on the given Card.
 */
package com.norvira.quiz_germany

class CardOnCreate11(private val receiver: Card) : Function0<Unit> {
    override fun invoke() {
        receiver.click_gotit()
    }
}
