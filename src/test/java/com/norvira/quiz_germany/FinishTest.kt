/*
 * Plays whole levels through Card from Main and checks what Main shows afterwards. This covers the
 * finish screen's score text and where its review, repeat and exit buttons lead, plus the end
 * screen after the last level, where hard mode restarts at level 1. Each card is played by showing
 * the answer and then marking it, so the tests set the score through how many cards are marked
 * Missed.
 */
package com.norvira.quiz_germany

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

// The finish screen after the last card of a level, and the end screen after the last level.
@RunWith(RobolectricTestRunner::class)
class FinishTest {
    /**
     * Plays the Card that Main has just opened to its end, each card by "Show answer" and then
     * "Got it", but "Missed" for the first [misses] cards, and comes back to Main.
     */
    private fun playlevel(mc: ActivityController<Main>, misses: Int = 0): Main {
        val card = follow(mc.get(), Card::class.java).get()
        var n = 0
        // isFinishing turns true once the last card is done; 200 caps the loop should that never
        // happen.
        while (!card.isFinishing && n < 200) {
            click(card, R.id.card_showanswer)
            idle(1500)
            // n counts answers, so the first `misses` answers are Missed and the rest are Got it.
            click(card, if (n++ < misses) R.id.backcard_missed else R.id.backcard_gotit)
            idle(500)
        }
        assertTrue(card.isFinishing)
        // Returns to Main, where the tests then read the finish screen.
        return reenter(mc)
    }

    @Test
    fun finishscreen_scores_reviewsthemissedcard_exitgoesontothenextlevel() {
        val mc = startmain()
        val main = mc.get()
        click(main, R.id.main_resume)
        playlevel(mc, misses = 1)
        assertEquals("State locations, part 1", text(main, R.id.finish_banner))
        // With one miss among the level's 8 cards, the expected 87 matches 7 of 8 right, 87.5 %,
        // shown without its fraction.
        assertEquals("Good job, you answered 87% correctly.", text(main, R.id.finish_stats))
        assertTrue(shown(main, R.id.finish_review))
        assertFalse(shown(main, R.id.finish_upsell))
        assertFalse(shown(main, R.id.finish_bonus))

        // Review leaves only the missed card in the sequence.
        click(main, R.id.finish_review)
        assertEquals(1, main.globals.cardsequence.size)
        playlevel(mc)
        assertEquals("Perfect! You didn't miss any!", text(main, R.id.finish_stats))
        assertFalse(shown(main, R.id.finish_review))

        // Exit moves on to the next level, which has not been started yet.
        click(main, R.id.finish_exit)
        assertEquals("State locations, part 2", text(main, R.id.main_quiztitle))
        assertEquals("Level 2:", text(main, R.id.main_levelstr))
        assertEquals("Start", text(main, R.id.main_resume))
    }

    @Test
    fun repeatplaysthewholelevelagain() {
        val mc = startmain()
        val main = mc.get()
        click(main, R.id.main_resume)
        playlevel(mc)
        assertEquals("Perfect! You didn't miss any!", text(main, R.id.finish_stats))
        assertFalse(shown(main, R.id.finish_review))

        // Repeat starts the same level over at its first card, with all 8 cards.
        click(main, R.id.finish_repeat)
        val card = follow(main, Card::class.java).get()
        assertEquals(8, main.globals.cardsequence.size)
        assertEquals(0, main.globals.cursor_cardsequence)
        assertTrue(shown(card, R.id.card_full))
    }

    @Test
    fun lastlevel_leadstotheendscreen_hardmodestartsover() {
        val mc = startmain()
        // levels_text90 picks the level that asks every question, the last level.
        val main = picklevel(mc, R.id.levels_text90)
        assertEquals("All questions from levels 1 to 14", text(main, R.id.main_quiztitle))
        click(main, R.id.main_resume)
        playlevel(mc)
        assertEquals("Perfect! You didn't miss any!", text(main, R.id.finish_stats))

        // Exit after the last level shows the end screen, which offers hard mode but not medium
        // mode.
        click(main, R.id.finish_exit)
        assertEquals("Germany Quiz", text(main, R.id.theend_banner))
        assertTrue(shown(main, R.id.theend_hardbutton))
        assertFalse(shown(main, R.id.theend_mediumbutton))

        // Hard mode starts again at level 1, with table 2320 and its 16 cards.
        click(main, R.id.theend_hardbutton)
        assertEquals("State locations", text(main, R.id.main_quiztitle))
        assertEquals("Level 1:", text(main, R.id.main_levelstr))
        click(main, R.id.main_resume)
        val card = follow(main, Card::class.java).get()
        assertEquals(2320, card.onecard!!.tid)
        assertEquals(16, main.globals.cardsequence.size)
    }
}
