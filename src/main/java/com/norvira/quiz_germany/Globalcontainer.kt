/*
 * Application subclass that keeps one Globals, records itself as the shared context and runs
 * Globals.setup before handing it out.
 */
package com.norvira.quiz_germany

import android.app.Application
import android.content.Context

class Globalcontainer : Application() {
  val globals = Globals()

  companion object {
    lateinit var context : Context
  }

  override fun onCreate() {
    super.onCreate()
    context = this
  }

  fun fetchglobals() : Globals {
    globals.context = Globalcontainer.context
    globals.setup()
    return globals
  }
}
