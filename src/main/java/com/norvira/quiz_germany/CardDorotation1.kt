/*
 * Handles the end of the first half of a card flip: it hides the front, resets the front's
 * horizontal scale to 1 and shows the back.
 */
package com.norvira.quiz_germany

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.widget.LinearLayout

class CardDorotation1(
    private val front: LinearLayout,
    private val back: LinearLayout,
    private val oa2: ObjectAnimator
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        front.visibility = View.GONE
        front.scaleX = 1f
        back.visibility = View.VISIBLE
        // It then starts the second half of the flip.
        oa2.start()
    }
}
