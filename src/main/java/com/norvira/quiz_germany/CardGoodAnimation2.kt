/*
 * Ends a two-step "good" animation: when the animator finishes, it hides the text view entirely
 * and then runs the given callback.
 */
package com.norvira.quiz_germany

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.TextView

class CardGoodAnimation2(private val tv: TextView,
                         private val cb: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        tv.visibility = View.GONE
        // The callback runs only after the view is already gone.
        cb()
    }
}
