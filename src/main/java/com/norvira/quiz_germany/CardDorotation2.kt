/*
 * Handles the end of the flip away from the back side: it hides the back, resets the back's
 * horizontal scale and calls hints_redraw on the card. The front is shown only after that, and
 * then the second animator starts.
 */
package com.norvira.quiz_germany

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.widget.LinearLayout

class CardDorotation2(
    private val back: LinearLayout,
    private val card: Card,
    private val front: LinearLayout,
    private val oa2: ObjectAnimator
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        back.visibility = View.GONE
        back.scaleX = 1f
        card.hints_redraw()
        front.visibility = View.VISIBLE
        oa2.start()
    }
}
