/*
 * Handles the end of the first slide in a vertical card change: it hides the back panel, resets
 * its vertical offset to zero, runs the callback and shows the front. Then it starts the second
 * slide, so the callback runs between hiding the back and showing the front.
 */
package com.norvira.quiz_germany

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.widget.LinearLayout

class CardUpdnDoslide1(private val back: LinearLayout,
                       private val cb: () -> Unit,
                       private val front: LinearLayout,
                       private val oa2: ObjectAnimator) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        back.visibility = View.GONE
        back.translationY = 0f
        cb()
        front.visibility = View.VISIBLE
        oa2.start()
    }
}
