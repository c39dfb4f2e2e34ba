package com.norvira.quiz_germany

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

// Drives the app as a person would: Main started as the launcher does, clicks on real views, and
// the activities that the app itself starts.

fun idle(ms: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    // idle() runs only the tasks due now. idleFor moves the clock on, so delayed posts such as
    // timers and animations run too.
    if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
}

fun startmain(): ActivityController<Main> {
    // setup drives create, start, resume and visible. idle then runs what those steps posted.
    val main = Robolectric.buildActivity(Main::class.java).setup()
    idle()
    return main
}

/** Starts the activity that [from] asked for last, as Android would, and returns it. */
fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> {
    // nextStartedActivity takes the intent off the queue, so each start can be followed only once.
    val intent = shadowOf(from).nextStartedActivity!!
    // The message names the activity that was started instead.
    check(intent.component!!.className == cls.name) { "started ${intent.component}" }
    val a = Robolectric.buildActivity(cls, intent).setup()
    idle()
    return a
}

/** Leaves an activity for another one and comes back to it, as Android does. */
fun <T : Activity> reenter(c: ActivityController<T>): T {
    // This is the order in which Android brings a stopped activity back.
    c.pause().stop().restart().start().resume()
    idle()
    return c.get()
}

fun click(a: Activity, id: Int) {
    val v = a.findViewById<View>(id)
    // performClick works even on a hidden view, which a person could not tap, so the click is
    // refused.
    check(v.isShown) { "view ${a.resources.getResourceEntryName(id)} is not shown" }
    v.performClick()
    idle()
}

fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

fun shown(a: Activity, id: Int): Boolean = a.findViewById<View>(id).isShown

/** Picks a level in Levels, opened from Main, and comes back to Main. */
fun picklevel(mc: ActivityController<Main>, levelsview: Int): Main {
    click(mc.get(), R.id.main_levels)
    click(follow(mc.get(), Levels::class.java).get(), levelsview)
    return reenter(mc)
}

/** Where (fx, fy), given as fractions of an imagew x imageh image, lies on the TouchView that fits it. */
fun imagepoint(v: TouchView, fx: Float, fy: Float, imagew: Int, imageh: Int): Pair<Float, Float> {
    // The image is scaled to fit and centred. For example, on a 640x400 view a 320x400 image gets
    // scale 1 and starts at x 160, so fx 0.5 lands at x 320.
    val scale = minOf(v.width.toFloat() / imagew, v.height.toFloat() / imageh)
    return Pair((v.width - imagew * scale) / 2 + fx * imagew * scale, (v.height - imageh * scale) / 2 + fy * imageh * scale)
}

/** Taps a TouchView at (fx, fy), given as fractions of the image that it shows. */
fun tap(v: TouchView, fx: Float, fy: Float, imagew: Int, imageh: Int) {
    val (x, y) = imagepoint(v, fx, fy, imagew, imageh)
    val t = android.os.SystemClock.uptimeMillis()
    // A DOWN and an UP at the same point 50 ms apart make a tap, not a drag.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    idle()
}
