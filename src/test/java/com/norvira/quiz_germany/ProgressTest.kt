/*
 * Checks that progress saved in the shared preferences comes back. A restart is simulated by
 * putting a new Globals into the application's globals field and fetching it again. The tests then
 * compare the card sequence, the cursor and the missed marks before and after.
 */
package com.norvira.quiz_germany

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProgressTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val globals: Globals get() = (app as Globalcontainer).globals

    /** What a restart of the app does: a new Globals that reads the saved preferences. */
    private fun restart(): Globals {
        val fresh = Globals()
        // Reflection replaces the field, so fetchglobals sees a Globals that has not loaded
        // anything yet.
        Globalcontainer::class.java.getDeclaredField("globals").apply { isAccessible = true }.set(app, fresh)
        return (app as Globalcontainer).fetchglobals()
    }

    private fun answer(card: Card, gotit: Boolean) {
        click(card, R.id.card_showanswer)
        idle(500)
        click(card, if (gotit) R.id.backcard_gotit else R.id.backcard_missed)
        idle(1000)
    }

    @Test
    fun progressisbackafterarestart() {
        val main = startmain().get()
        click(main, R.id.main_resume)
        val cardc = follow(main, Card::class.java)
        answer(cardc.get(), true)
        answer(cardc.get(), false)
        // Pauses the card before the restart, as leaving the app would.
        cardc.pause()
        val sequence = globals.cardsequence.map { it.toString() }
        val missed = globals.cardsequence[1]
        assertEquals(2, globals.cursor_cardsequence)
        assertEquals(9, sequence.size) // the missed card comes back later

        val fresh = restart()
        assertEquals(sequence, fresh.cardsequence.map { it.toString() })
        assertEquals(2, fresh.cursor_cardsequence)
        assertEquals(2, fresh.furthest_cardsequence)
        // The missed card keeps its missed mark for the current run.
        assertEquals(true, fresh.ismissed_run(missed.tid, missed.cid))

        val again = startmain().get()
        assertEquals("Resume", text(again, R.id.main_resume))
        assertEquals("State locations, part 1", text(again, R.id.main_quiztitle))
    }

    @Test
    fun cardsthatarenolongerinthetablesaredroppedandthecursorstaysonitscard() {
        // The values are pairs of table and card id. Card 99 of table 2321 and all of table 9999
        // do not exist in the tables.
        app.getSharedPreferences("DEF", 0).edit()
            .putString("sequence", "2321,1,2321,99,2321,2,9999,1,2321,3")
            .putInt("cursor", 4).putInt("furthest", 4).putInt("quizuid", 11).apply()
        val g = restart()
        assertEquals(listOf("2321.1", "2321.2", "2321.3"), g.cardsequence.map { it.toString() })
        // The cursor pointed at pair 4, 2321.3; once the two missing pairs are dropped, that card
        // sits at index 2.
        assertEquals(2, g.cursor_cardsequence)
        assertEquals(2, g.furthest_cardsequence)
    }
}
