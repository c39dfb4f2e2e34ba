/*
 * Robolectric tests of the card screen, opened from Main through Resume and, for other levels,
 * through Levels first. They answer hint cards by tapping hints and map cards by tapping the touch
 * view, press the back card's buttons, and check the card state, cursor and sequence length kept
 * in Globals. Timing rests on idle, which advances the main looper clock so that delayed flips and
 * the per-second timer run. The timer test changes Settings first and re-enters Main before it
 * opens a card.
 */
package com.norvira.quiz_germany

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

// The card screen, opened from Main with Start: hint cards, map cards and the timer.
@RunWith(RobolectricTestRunner::class)
class CardTest {
    private val hints = intArrayOf(R.id.card_hints1, R.id.card_hints2, R.id.card_hints3, R.id.card_hints4)

    /** Starts Main, picks the level [levelsview] in Levels (0: the first level) and opens its first card. */
    private fun startcard(levelsview: Int = 0): Card {
        val mc = startmain()
        val main = if (levelsview != 0) picklevel(mc, levelsview) else mc.get()
        // main_resume is the Start or Resume button; follow then builds the Card that Main
        // started.
        click(main, R.id.main_resume)
        return follow(main, Card::class.java).get()
    }

    /** Taps the map inside the area of the card's state, or outside every state. */
    private fun tapmap(card: Card, inside: Boolean) {
        val oc = card.onecard!!
        // When the card's shadow table is 2320, the state's place on the map comes from
        // cid_shadow; otherwise it comes from cid.
        val i = if (oc.tid_shadow == 2320) oc.cid_shadow else oc.cid
        val tv = card.findViewById<TouchView>(R.id.card_maintouch)
        // States sit on a grid of 4 columns of 80 x 100 cells in a 320 x 400 image, and the tap
        // hits a cell's centre: i = 6 gives x = (1*80+40)/320 = 0.375 and y = (1*100+50)/400 =
        // 0.375.
        if (inside) tap(tv, ((i - 1) % 4 * 80 + 40) / 320f, ((i - 1) / 4 * 100 + 50) / 400f, 320, 400)
        else tap(tv, 0.001f, 0.001f, 320, 400)
        // Lets one second of looper time pass, so the work the card schedules after the tap runs.
        idle(1000)
    }

    private fun alpha(card: Card, id: Int) = card.findViewById<View>(id).alpha

    /**
     * Reads the card's stored flags from its table's stats and takes the state from them. As the
     * tests assert, 1 follows a scored answer, 4 follows Missed and 3 follows Almost.
     */
    private fun state(g: Globals, ref: OneCardRef) = CardFlags(g.tablestats[ref.tid]!!.getcardflags(ref.cid)).state

    @Test
    fun hintcard_righthintscores_wronghintdimsandflips() {
        val card = startcard(R.id.levels_text21)   // States by shape, part 1
        val g = card.globals
        val first = card.onecard!!
        assertEquals("Which state has this shape ?", text(card, R.id.card_title))
        assertEquals("Tap here when you know the answer", text(card, R.id.card_hints0))
        // The hints stay invisible, at alpha 0, until the hint background is tapped.
        assertEquals(0f, alpha(card, R.id.card_hints1))

        click(card, R.id.card_hintsbg)
        assertTrue(hints.all { shown(card, it) && alpha(card, it) == 1f })
        // single fails unless exactly one hint carries the answer text.
        click(card, hints.single { text(card, it) == first.answer_text })
        idle(1000)
        // A right hint moves the cursor past the first card and counts that card as done.
        assertEquals(1, g.cursor_cardsequence)
        assertEquals(1, state(g, g.cardsequence[0]))
        assertEquals(1, g.countsuccess().done1)
        assertTrue(shown(card, R.id.card_full))

        val second = card.onecard!!
        click(card, R.id.card_hintsbg)
        val right = hints.single { text(card, it) == second.answer_text }
        val wrong = hints.first { it != right }
        click(card, wrong)
        // After a wrong pick, the wrong hint stays at 0.2, the right one stays at full alpha and
        // the other two fade to 0.1.
        assertEquals(0.2f, alpha(card, wrong))
        assertEquals(1f, alpha(card, right))
        assertTrue(hints.filter { it != right && it != wrong }.all { alpha(card, it) == 0.1f })
        // After 1.5 s the card has flipped to its back with the answer, and the cursor has not
        // moved.
        idle(1500)
        assertTrue(shown(card, R.id.backcard_full))
        assertEquals(second.answer_text, text(card, R.id.backcard_answer))
        assertEquals(1, g.cursor_cardsequence)
    }

    @Test
    fun mapcard_tapinsidescores_tapoutsideflips_backbuttonsmark() {
        val card = startcard()   // State locations, part 1
        val g = card.globals
        assertEquals(8, g.cardsequence.size)
        tapmap(card, true)
        assertEquals(1, g.cursor_cardsequence)
        assertEquals(1, state(g, g.cardsequence[0]))

        // Missed and Almost put the card back into the sequence, Got it does not.
        var missed: OneCardRef? = null
        // Each round flips the current card by tapping outside its state, then presses one back
        // button. Missed and Almost add the card again, so the sequence grows by one.
        for ((button, newstate, back) in listOf(
            Triple(R.id.backcard_missed, 4, true),
            Triple(R.id.backcard_almost, 3, true),
            Triple(R.id.backcard_gotit, 1, false))) {
            val ref = g.cardsequence[g.cursor_cardsequence]
            val size = g.cardsequence.size
            tapmap(card, false)
            assertTrue(shown(card, R.id.backcard_full))
            assertFalse(shown(card, R.id.card_full))
            click(card, button)
            idle(1000)
            assertTrue(shown(card, R.id.card_full))
            assertEquals(newstate, state(g, ref))
            assertEquals(if (back) size + 1 else size, g.cardsequence.size)
            // Only the first round's card, the one marked Missed, is kept.
            if (missed == null) missed = ref
        }

        // The missed card comes back later, and a tap inside its state then scores it.
        val comeback = g.cardsequence.lastIndexOf(missed!!)
        // lastIndexOf finds the copy that was added again, which lies after the card's first
        // place.
        assertTrue(comeback > 1)
        // Each scored card moves the cursor on by one, until it reaches that copy.
        while (g.cursor_cardsequence < comeback) tapmap(card, true)
        assertEquals(missed.cid, card.onecard!!.cid)
        tapmap(card, true)
        // A card scored after a miss ends in state 3, not 1.
        assertEquals(3, state(g, missed))
    }

    @Test
    fun timercountsseconds_autoflipturnsthecard() {
        val mc = startmain()
        val main = mc.get()
        click(main, R.id.main_settings)
        val settings = follow(main, Settings::class.java).get()
        click(settings, R.id.settings_timer)
        settings.findViewById<Spinner>(R.id.settings_autofliptime).setSelection(3)   // "Autoflip after 3 seconds"
        idle()
        click(settings, R.id.settings_exit)
        // Returns to Main as after leaving Settings, before Start is pressed.
        reenter(mc)
        click(main, R.id.main_resume)
        val card = follow(main, Card::class.java).get()

        val q = card.onecard!!.question_text
        assertEquals("$q ?", text(card, R.id.card_title))
        // With the timer on, the title gains the elapsed seconds: "? 1", "? 2" and "? 3", one
        // after each second.
        for (n in 1..3) {
            idle(1000)
            assertEquals("$q ? $n", text(card, R.id.card_title))
        }
        // Half a second after the third second, autoflip has turned the card.
        idle(500)
        assertTrue(shown(card, R.id.backcard_full))
        assertFalse(shown(card, R.id.card_full))

        // The next card counts from the start again.
        click(card, R.id.backcard_missed)
        idle(500)
        val q2 = card.onecard!!.question_text
        assertEquals("$q2 ?", text(card, R.id.card_title))
        idle(1000)
        assertEquals("$q2 ? 1", text(card, R.id.card_title))
    }

    @Test
    fun comingbacktothecardkeepsthebackbuttonlabels() {
        val main = startmain().get()
        click(main, R.id.main_resume)
        val cc = follow(main, Card::class.java)
        // Two round trips through pause and resume; the labels must survive both.
        reenter(cc)
        reenter(cc)
        assertEquals(listOf(" \nMissed", " \nFlip back"), listOf(R.id.backcard_missed, R.id.backcard_left).map { text(cc.get(), it) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun ascoreabove68keepsitsfullstarsfull() {
        // Draws a 480 x 48 ProgressView with the star drawables for the given score into a new
        // bitmap.
        fun drawn(score: Int): Bitmap {
            val res = RuntimeEnvironment.getApplication().resources
            val pv = ProgressView(RuntimeEnvironment.getApplication())
            pv.setstars(res.getDrawable(R.drawable.star), res.getDrawable(R.drawable.starline))
            pv.layout(0, 0, 480, 48)
            pv.setscore(score)
            return Bitmap.createBitmap(480, 48, Bitmap.Config.ARGB_8888).also { pv.draw(Canvas(it)) }
        }
        // 68 earns one full star, at x 48..96; 69 keeps it full and starts the next one
        val full = drawn(68).getPixel(72, 24)
        // The sampled pixel lies in the middle of the first star, so it must not be white.
        assertNotEquals(Color.WHITE, full)
        assertEquals(full, drawn(69).getPixel(72, 24))
    }
}
