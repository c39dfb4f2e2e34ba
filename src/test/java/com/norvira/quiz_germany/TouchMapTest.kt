/*
 * Drives the touch map under Robolectric. A tap on a state must draw that state's overlay and play
 * its spoken name until the sound ends, while a tap between states must do neither. A view laid
 * out before it gets its image must still report taps as image fractions. Malformed map text must
 * make loadfromdata return true.
 */
package com.norvira.quiz_germany

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TouchMapTest {
    /**
     * Draws the view into a fresh bitmap and reads the colour at the view point that imagepoint
     * gives for fractions fx, fy of a w by h image.
     */
    private fun pixel(v: TouchView, fx: Float, fy: Float, w: Int, h: Int): Int {
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val (x, y) = imagepoint(v, fx, fy, w, h)
        return bmp.getPixel(x.toInt(), y.toInt())
    }

    @Test
    fun atapinsideastatedrawsitsoverlayandplaysitssound() {
        val players = mutableListOf<MediaPlayer>()
        // Every player reports a 1000 ms length with no preparation delay, and each created player
        // is collected so the test can check that exactly one was made.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
        val main = startmain().get()
        click(main, R.id.main_touchmap)
        val zoom = follow(main, Zoomimage::class.java).get()
        assertEquals("Touch a state to hear its name", text(zoom, R.id.zoomimage_title))

        val map = zoom.resources.getDrawable(R.raw.germany)
        val w = map.intrinsicWidth
        val h = map.intrinsicHeight
        val tv = zoom.findViewById<TouchView>(R.id.zoomimage_maintouch)
        // Hesse is state 7: column 2, row 1 of the map
        val x = (2 * 80 + 40) / 320f
        val y = (1 * 100 + 50) / 400f
        val before = pixel(tv, x, y, w, h)
        tap(tv, x, y, w, h)
        val hesse = zoom.resources.getDrawable(R.raw.deu_he_stm_hi) as android.graphics.drawable.BitmapDrawable
        assertEquals(hesse.bitmap.getPixel(200, 150), pixel(tv, x, y, w, h))
        assertEquals(R.raw.deu_he_spoken, shadowOf(players.single()).sourceResId)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)
        // Once the 1000 ms length has passed, the sound has ended and the map must look as it did
        // before the tap.
        idle(1100)
        assertEquals(before, pixel(tv, x, y, w, h))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)

        // between the states: nothing is drawn and nothing plays
        tap(tv, 0.5f, 0.25f, w, h)
        assertEquals(before, pixel(tv, x, y, w, h))
        // There is still one player, so the miss created none.
        assertEquals(1, players.size)
    }

    @Test
    fun animagesetafterlayoutwithoutautosizeisfittedandtapped() {
        val app = RuntimeEnvironment.getApplication()
        val taps = mutableListOf<Pair<Float, Float>>()
        val tv = TouchView(app)
        tv.setListener(null, null, null, null, null, object : TouchView.Listener {
            override fun onTapUp(x: Float, y: Float) { taps.add(Pair(x, y)) }
            override fun onOutsideTapUp() {}
            override fun onScroll(dx: Float, dy: Float) {}
            override fun onFling(vy: Float) {}
        })
        // With autosize off and layout done before the image is set, the fit must come from
        // setImageDrawable itself, and the listener must get back the tapped fractions within
        // 0.01.
        tv.setautosize(false)
        tv.layout(0, 0, 640, 400)
        val map = app.resources.getDrawable(R.raw.germany)
        tv.setImageDrawable(map, true)
        tap(tv, 0.25f, 0.75f, map.intrinsicWidth, map.intrinsicHeight)
        assertEquals(0.25f, taps.single().first, 0.01f)
        assertEquals(0.75f, taps.single().second, 0.01f)
    }

    @Test
    fun amalformedmapisrefused() {
        // The first text has only a title line, the second gives three numbers before the names,
        // and the third puts a non-number among them.
        assertTrue(TouchMap().loadfromdata("title only".toByteArray()))
        assertTrue(TouchMap().loadfromdata("t\ngermany\n0.1 0.1 0.2 deu_he_stm_hi audio://deu_he_spoken".toByteArray()))
        assertTrue(TouchMap().loadfromdata("t\ngermany\n0.1 0.1 x 0.2 deu_he_stm_hi audio://deu_he_spoken".toByteArray()))
    }
}
