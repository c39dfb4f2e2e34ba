/*
 * Helpers that find a view by id in the given activity and set its click handler, text,
 * visibility, image, background or underline and strike-through flags, plus a wrapper around
 * Uri.decode. Each lookup asserts the view exists with !!, so an id that is missing from the
 * current layout throws a NullPointerException rather than being skipped.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.graphics.Paint
import android.net.Uri
import android.text.SpannableString
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Passing null removes any listener; otherwise the lambda runs on each click and ignores which
 * view was clicked.
 */
fun setviewclick(activity: Activity, id: Int, f: (()->Unit)?) {
    val view = activity.findViewById<View>(id)!!
    if (f == null) {
        view.setOnClickListener(null)
    } else {
        view.setOnClickListener { f() }
    }
}

fun settvtext(activity: Activity, id: Int, text: String) {
    activity.findViewById<TextView>(id)!!.text = text
}

fun settvss(activity: Activity, id: Int, text: SpannableString) {
    activity.findViewById<TextView>(id)!!.text = text
}

fun setvisibility(activity: Activity, id: Int, visible: Boolean) {
    val view = activity.findViewById<View>(id)!!
    if (visible) {
        view.visibility = View.VISIBLE
    } else {
        // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
        view.visibility = View.GONE
    }
}

fun setivimage(activity: Activity, id: Int, name: String) {
    val drawid = rrawlookup(name)
    // A zero id means the name did not resolve, and the image already shown is left unchanged.
    if (drawid == 0) return
    activity.findViewById<ImageView>(id)!!.setImageResource(drawid)
}

fun setivimage2(activity: Activity, id: Int, imageid: Int) {
    activity.findViewById<ImageView>(id)!!.setImageResource(imageid)
}

/**
 * iscolor decides whether value is read as a color int or as a drawable resource id.
 */
fun setbackground(activity: Activity, viewid: Int, value: Int, iscolor: Boolean) {
    val view = activity.findViewById<View>(viewid)!!
    if (iscolor) {
        view.setBackgroundColor(value)
    } else {
        view.setBackgroundResource(value)
    }
}

fun underline_settvtext(activity: Activity, id: Int, b: Boolean) {
    val tv = activity.findViewById<TextView>(id)!!
    if (b) {
        tv.paintFlags = tv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    } else {
        // Clearing ANDs with the inverted flag so every other paint flag stays as it was.
        tv.paintFlags = tv.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
    }
}

fun strikethrough_settvtext(activity: Activity, id: Int, b: Boolean) {
    val tv = activity.findViewById<TextView>(id)!!
    if (b) {
        tv.paintFlags = tv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    } else {
        tv.paintFlags = tv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
}

fun percentdecode(s: String): String {
    // Percent escapes are decoded as UTF-8.
    return Uri.decode(s)
}
