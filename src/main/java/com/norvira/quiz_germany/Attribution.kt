/*
 * Shows a screen whose text is read from a raw resource, and closes it when the exit view is
 * clicked. onCreate fetches the shared globals, inflates the layout, wires the exit click and then
 * fills the text view.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class Attribution : Activity() {
    lateinit var globals: Globals

    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the application object does not implement
        // Globalcontainer.
        globals = (this.applicationContext as Globalcontainer).fetchglobals()
        setContentView(R.layout.attribution)
        setviewclick(this,R.id.attribution_exit,this::click_exitbutton)
        // Must follow setContentView, because before the layout is inflated findViewById finds no
        // view.
        findViewById<TextView>(R.id.attribution_text).text = slurpstream(resources.openRawResource(R.raw.attribution))
            }
    /**
     * Inline with reified T, so T::class.java resolves to the caller's concrete activity class.
     */
    inline fun <reified T> startintent (a: Activity) {
        val newact = Intent()
        newact.setClass(a, T::class.java )
        startActivity(newact)
            }

    override fun onResume () {
        super.onResume()
            }
    override fun onPause () {
        super.onPause()
            }

    fun click_exitbutton() {
        finish()
            }
}
