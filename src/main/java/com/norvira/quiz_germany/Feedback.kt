/*
 * Shows the feedback screen: the exit button closes the activity, and an underlined link text
 * opens a web page through an ACTION_VIEW intent.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class Feedback : Activity() {

  lateinit var globals : Globals

    override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    globals = (applicationContext as Globalcontainer).fetchglobals()
    setContentView(R.layout.feedback)
    setviewclick(this,R.id.feedback_exit, fun() { return click_exitbutton() })
    setviewclick(this,R.id.feedback_link, fun() { return click_link() })
    underline_settvtext(this, R.id.feedback_link,true)
    settvtext(this,R.id.feedback_link,"< http://quizmaker.example/apps/quiz_germany >")
  }

  private fun followurl(argurl: String){
    val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(argurl))
    // FLAG_ACTIVITY_NEW_TASK lets the viewer start in its own task, separate from this activity.
    urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(urlIntent)
  }

  internal fun click_link() {
    followurl("http://quizmaker.example/apps/quiz_germany")
  }

  override fun onResume() {
    super.onResume()
  }

  override fun onPause() {
    super.onPause()
  }

  internal fun click_exitbutton() {
    finish()
  }

}
