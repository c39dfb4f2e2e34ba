/*
 * Checks what Main shows on the very first start, with nothing saved: the intro banner, the first
 * easy level with its title, number and instruction, an image, and Start rather than Resume.
 */
package com.norvira.quiz_germany

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @Test
    fun firststartshowsthefirsteasylevel() {
        val main = startmain().get()
        assertTrue(text(main, R.id.main_banner).startsWith("This app helps you learn the states of Germany."))
        assertEquals("State locations, part 1", text(main, R.id.main_quiztitle))
        assertEquals("Level 1:", text(main, R.id.main_levelstr))
        assertEquals("Given a state, find it on the map", text(main, R.id.main_quizinst))
        assertTrue(main.findViewById<android.widget.ImageView>(R.id.main_image).drawable != null)
        assertEquals("Start", text(main, R.id.main_resume))
    }
}
