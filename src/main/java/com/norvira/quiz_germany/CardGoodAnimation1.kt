/*
 * Chains two animations: when the animator it listens to finishes, it starts the second
 * ObjectAnimator it was given.
 */
package com.norvira.quiz_germany

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator

class CardGoodAnimation1(private val oa2: ObjectAnimator) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        oa2.start()
    }
}
