/*
 * A click listener that ignores the clicked view and simply runs the stored function.
 */
package com.norvira.quiz_germany

import android.view.View

class CardSetviewclick1(private val f: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        f()
    }
}
