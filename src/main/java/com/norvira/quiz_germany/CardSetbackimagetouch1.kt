/*
 * Passes drag and fling gestures from a TouchView on to a ScrollView. The fling velocity is
 * negated and truncated to an integer, and both kinds of tap are ignored.
 */
package com.norvira.quiz_germany

import android.widget.ScrollView

class CardSetbackimagetouch1(private val sv: ScrollView) : TouchView.Listener {
    override fun onScroll(dx: Float, dy: Float) {
        sv.smoothScrollBy(dx.toInt(), dy.toInt())
    }

    override fun onFling(vy: Float) {
        sv.fling(-vy.toInt())
    }

    override fun onOutsideTapUp() {}

    override fun onTapUp(x: Float, y: Float) {}
}
