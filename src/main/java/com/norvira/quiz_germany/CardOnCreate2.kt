/*
 * A zero-argument function object that calls click_hintsbox on the given Card.
 */
package com.norvira.quiz_germany

class CardOnCreate2(private val receiver: Card) : Function0<Unit> {
    override fun invoke() {
        receiver.click_hintsbox()
    }
}
