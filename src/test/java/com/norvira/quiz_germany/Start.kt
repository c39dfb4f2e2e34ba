/*
 * Resolves the launcher activity from the application's own launch intent, brings it up and drains
 * the main looper. It then walks the decor view tree for visible text and renders the same tree
 * into a bitmap, so both outputs show the settled screen.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app as Android would, with Robolectric as its host: launches the manifest's launcher
 * activity, prints the texts that its screen shows and writes a screenshot to
 * target/main-screen.png. Run it with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Both !! throw if the manifest declares no launcher activity, which fails the test at
        // once.
        val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start and resume, so its layout exists
        // before it is read.
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("== " + activity.title)
        printtexts(activity.window.decorView)

        val root = activity.window.decorView
        // createBitmap throws when the decor view has zero width or height, so the view must
        // already be measured and laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must exist or the
        // stream cannot be opened.
        val file = File("target/main-screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: " + file.absolutePath)
    }

    private fun printtexts(v: View) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printtexts(v.getChildAt(i))
    }
}
