/*
 * Extension functions that let an activity call the view helpers of Utils.kt on itself. Each one
 * passes `this` as the activity argument, together with the id, text or value unchanged, to the
 * top-level function of the same name.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.text.SpannableString

// The helpers of Utils.kt in the form that activities call them: on the activity itself.
fun Activity.setviewclick(id: Int, f: (()->Unit)?) = setviewclick(this, id, f)
fun Activity.settvtext(id: Int, text: String) = settvtext(this, id, text)
fun Activity.settvss(id: Int, text: SpannableString) = settvss(this, id, text)
fun Activity.setvisibility(id: Int, visible: Boolean) = setvisibility(this, id, visible)
fun Activity.setivimage(id: Int, name: String) = setivimage(this, id, name)
fun Activity.setivimage2(id: Int, imageid: Int) = setivimage2(this, id, imageid)
fun Activity.setbackground(viewid: Int, value: Int, iscolor: Boolean) = setbackground(this, viewid, value, iscolor)
fun Activity.strikethrough_settvtext(id: Int, b: Boolean) = strikethrough_settvtext(this, id, b)
