/*
 * Opens each screen from Main with clicks and checks what it shows and what it starts. This covers
 * the level list with its scores and hard mode, the settings options and how they persist, reset
 * with its confirming second press, and the state catalog with its sounds, images and links. It
 * also covers the catalog of one level's questions and the feedback and attribution screens. Most
 * state is set up through Globals first, and then Main is re-entered so it shows the change.
 * Started activities are checked through the intents that Robolectric records.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

// The screens that Main opens, each used from Main as a person would: levels, settings, the state
// catalog, the quiz catalog, feedback and attribution.
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Resolves an id resource by name, for views named with a level uid or a row number.
     */
    private fun id(a: Activity, name: String) = a.resources.getIdentifier(name, "id", a.packageName)
    private fun rowtext(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    /**
     * Returns the uids of the levels whose row is on screen, in quiz-list order.
     */
    private fun levelsshown(lv: Levels) =
        lv.globals.quizes.list.map { it.uid }.filter { shown(lv, id(lv, "levels_ll$it")) }

    @Test
    fun levelsshowthemodeslevelswiththeirstateandatapselectsone() {
        val mc = startmain()
        val main = mc.get()
        val g = main.globals
        g.finishquiz(75)                            // the current level, uid 11
        g.skipquiz(g.get_quizindex(12))
        click(main, R.id.main_levels)
        val lv = follow(main, Levels::class.java).get()
        assertFalse(shown(lv, R.id.levels_hardnesstitle))
        // Easy mode hides the hardness title and shows these 16 levels.
        assertEquals(listOf(11, 12, 21, 22, 31, 32, 41, 42, 51, 52, 61, 62, 71, 72, 80, 90), levelsshown(lv))
        val check = lv.findViewById<ImageView>(R.id.levels_check11).drawable
        assertEquals(R.drawable.greencheck, shadowOf(check).createdFromResId)
        assertEquals("75 %", text(lv, R.id.levels_score11))
        assertEquals("skipped", text(lv, R.id.levels_score12))
        assertEquals("", text(lv, R.id.levels_score21))
        assertEquals("n/a", text(lv, R.id.levels_score80))              // nothing missed yet
        // Level 80's text is struck through, and tapping it leaves Levels open.
        assertTrue(lv.findViewById<TextView>(R.id.levels_text80).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        click(lv, R.id.levels_text80)
        assertFalse(lv.isFinishing)

        // Tapping a level closes Levels; level 41 is seventh in the list, hence "Level 7:".
        click(lv, R.id.levels_text41)
        assertTrue(lv.isFinishing)
        reenter(mc)
        assertEquals("States by capitals, part 1", text(main, R.id.main_quiztitle))
        assertEquals("Level 7:", text(main, R.id.main_levelstr))
    }

    @Test
    fun pickingthelevelunderreviewstartsitafresh() {
        val mc = startmain()
        val main = mc.get()
        val g = main.globals
        g.markcard(g.fetchcard_sequence(-1)!!, false, false)      // one card missed
        g.review_sequence(main.quiz)                            // the finish screen's Review
        reenter(mc)
        assertEquals("Reviewing missed questions", text(main, R.id.main_quizinst2))
        // Picking the same level again leaves review mode and gives the level all 8 cards.
        picklevel(mc, R.id.levels_text11)
        assertEquals("State locations, part 1", text(main, R.id.main_quiztitle))
        assertFalse(shown(main, R.id.main_quizinst2))
        click(main, R.id.main_resume)
        assertEquals(Card::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(8, g.count_cardsleft())
    }

    @Test
    fun settingsboxesandspinnerssettheiroptionsandkeepthem() {
        val main = startmain().get()
        click(main, R.id.main_settings)
        val s = follow(main, Settings::class.java).get()
        val g = s.globals
        val boxes = listOf(R.id.settings_noanimations, R.id.settings_choices, R.id.settings_timer,
            R.id.settings_showtips, R.id.settings_random)
        fun options(g: Globals) = listOf(g.isnoanimations_option, g.ishints_option, g.istimer_option,
            g.istips_option, g.israndom_option)
        val was = options(g)
        // The defaults are animations on, hints on, timer off, tips on and random on.
        assertEquals(listOf(false, true, false, true, true), was)
        assertEquals(was, boxes.map { s.findViewById<CheckedTextView>(it).isChecked })
        // One click per box flips every option together with its check mark.
        for (box in boxes) click(s, box)
        assertEquals(was.map { !it }, options(g))
        assertEquals(was.map { !it }, boxes.map { s.findViewById<CheckedTextView>(it).isChecked })

        s.findViewById<Spinner>(R.id.settings_repeatrate).setSelection(3)      // after about 10 cards
        s.findViewById<Spinner>(R.id.settings_autofliptime).setSelection(17)   // after 30 seconds
        // idle lets the spinners' selection callbacks run before the options are read.
        idle()
        assertEquals(3, g.repeatrate_option)
        assertEquals(30, g.autofliptime_option)

        // The app has no medium mode, so a hard-mode box stands in for the hardness spinner.
        assertFalse(shown(s, R.id.settings_mediummode))
        assertEquals("Hard mode: all states in each level", text(s, R.id.settings_hardmode))
        click(s, R.id.settings_hardmode)
        assertTrue(s.findViewById<CheckedTextView>(R.id.settings_hardmode).isChecked)
        // Checking hard mode sets hardnessmode_option to 4.
        assertEquals(4, g.hardnessmode_option)

        // All of it survives a restart: a fresh Globals reads it back from the preferences.
        val kept = Globals().apply { context = RuntimeEnvironment.getApplication(); setup() }
        assertEquals(was.map { !it }, options(kept))
        assertEquals(listOf(3, 30, 4), listOf(kept.repeatrate_option, kept.autofliptime_option, kept.hardnessmode_option))
    }

    @Test
    fun hardmodeshowsthehardlevels() {
        val mc = startmain()
        val main = mc.get()
        click(main, R.id.main_settings)
        click(follow(main, Settings::class.java).get(), R.id.settings_hardmode)
        reenter(mc)
        click(main, R.id.main_levels)
        val lv = follow(main, Levels::class.java).get()
        assertEquals("Hard mode", text(lv, R.id.levels_hardnesstitle))
        // Hard mode lists the hard levels instead: 10 to 70, then 81 and 91.
        assertEquals(listOf(10, 20, 30, 40, 50, 60, 70, 81, 91), levelsshown(lv))
    }

    @Test
    fun resetasksasecondpressthenclearslevelsandsettings() {
        val mc = startmain()
        val main = mc.get()
        val g = main.globals
        // Completes a level, so the reset has progress to clear.
        g.finishquiz(90)
        click(main, R.id.main_settings)
        val s = follow(main, Settings::class.java).get()
        click(s, R.id.settings_random)
        click(s, R.id.settings_reset)
        // The first press only relabels the button; the options and level completion stay as they
        // were.
        assertEquals("RESET ALL LEVELS\n(Press again to confirm)", text(s, R.id.settings_reset))
        assertFalse(g.israndom_option)
        assertEquals(1, g.quizes.list[1].completion)

        // The second press closes Settings, turns random back on and sets completion back to 0.
        click(s, R.id.settings_reset)
        assertTrue(s.isFinishing)
        assertTrue(g.israndom_option)
        assertEquals(0, g.quizes.list[1].completion)
        reenter(mc)
        assertEquals("State locations, part 1", text(main, R.id.main_quiztitle))
        assertEquals("Start", text(main, R.id.main_resume))
    }

    @Test
    fun catalogrowsopentheirstatewithfactssoundsimagesandlinks() {
        val main = startmain().get()
        click(main, R.id.main_catalog)
        val cat = follow(main, Catalog::class.java).get()
        // Each of the 16 rows opens an item titled with the row's first text plus " ?".
        for (n in 1..16) {
            val row = cat.findViewById<ViewGroup>(id(cat, "catalog_$n"))
            click(cat, row.id)
            val item = follow(cat, Catalogitem::class.java).get()
            assertEquals((row.getChildAt(0) as TextView).text.toString() + " ?", text(item, R.id.catalogitem_title))
        }
        click(cat, R.id.catalog_1)
        val item = follow(cat, Catalogitem::class.java).get()
        assertEquals("Baden-Württemberg ?", text(item, R.id.catalogitem_title))
        assertEquals("Stuttgart", text(item, R.id.catalogitem_answer))
        assertTrue(shown(item, R.id.catalogitem_maintouch))
        assertEquals("Facts", text(item, R.id.catalogitem_facts0))
        val facts = item.findViewById<TableLayout>(R.id.catalogitem_factstable)
        // The table has three fact rows: the flag, the state's name with a sound, and the capital
        // with a sound.
        assertEquals(3, facts.childCount)

        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects each MediaPlayer the app creates, in order.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Gives both sound resources a 1000 ms duration, so the shadow players can play them.
        for (sound in listOf(R.raw.deu_bw_spoken, R.raw.deu_bw_cap_spoken)) ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://com.norvira.quiz_germany/$sound"), ShadowMediaPlayer.MediaInfo(1000, 0))
        assertEquals("Baden-Württemberg", rowtext(facts.getChildAt(1), R.id.factrowd_text))
        facts.getChildAt(1).findViewById<View>(R.id.factrowd_imagebutton).performClick()
        assertEquals("Capital: Stuttgart", rowtext(facts.getChildAt(2), R.id.factrowd_text))
        facts.getChildAt(2).findViewById<View>(R.id.factrowd_imagebutton).performClick()
        // Each sound button played its own resource and left the player started.
        assertEquals(listOf(R.raw.deu_bw_spoken, R.raw.deu_bw_cap_spoken), players.map { it.sourceResId })
        assertTrue(players.all { it.state == ShadowMediaPlayer.State.STARTED })

        val flag = facts.getChildAt(0).findViewById<ImageView>(R.id.factrowb_image)
        // The row shows the iflag resource, while the zoom screen receives the flag image name.
        assertEquals(R.raw.deu_bw_iflag, shadowOf(flag.drawable).createdFromResId)
        flag.performClick()
        assertEquals("deu_bw_flag", follow(item, Zoomimage::class.java).get().imagefile)

        assertEquals("Wikipedia: Baden-Württemberg", text(item, R.id.catalogitem_link1))
        click(item, R.id.catalogitem_link1)
        // Links open with ACTION_VIEW, carrying the percent-encoded page name from the card's
        // nwiki or vwiki.
        val web = shadowOf(item).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://en.m.wikipedia.org/wiki/Baden-W%C3%BCrttemberg", web.dataString)
        assertEquals("Wikipedia: Stuttgart", text(item, R.id.catalogitem_link2))
        click(item, R.id.catalogitem_link2)
        assertEquals("https://en.m.wikipedia.org/wiki/Stuttgart", shadowOf(item).nextStartedActivity.dataString)
    }

    @Test
    fun berlinhasnocapitalsoundandonelink() {
        val main = startmain().get()
        click(main, R.id.main_catalog)
        val cat = follow(main, Catalog::class.java).get()
        click(cat, R.id.catalog_3)
        val item = follow(cat, Catalogitem::class.java).get()
        // Berlin's capital row uses the factrowa layout, which has no sound button.
        val capital = item.findViewById<TableLayout>(R.id.catalogitem_factstable).getChildAt(2)
        assertEquals("Capital: Berlin", rowtext(capital, R.id.factrowa_text))
        assertEquals("Wikipedia: Berlin", text(item, R.id.catalogitem_link1))
        // With no second link, the second link view is hidden.
        assertFalse(shown(item, R.id.catalogitem_link2))
    }

    @Test
    fun quizcatalogliststhelevelsortedandopensarow() {
        val mc = startmain()
        val main = mc.get()
        // Makes level 41 current, then re-enters Main so the quiz catalog lists that level's
        // questions.
        main.globals.set_quizindex_option(main.globals.get_quizindex(41))    // states by capitals
        reenter(mc)
        click(main, R.id.main_catalogquiz)
        val cq = follow(main, Catalogquiz::class.java).get()
        val tl = cq.findViewById<TableLayout>(R.id.catalogquiz_tablelayout)
        val rows = (0 until tl.childCount).map { tl.getChildAt(it) }
        // Rows are sorted by capital name; the fifth is Munich, with its state beside it.
        assertEquals(listOf("Berlin", "Bremen", "Hamburg", "Hanover", "Munich", "Potsdam", "Stuttgart", "Wiesbaden"),
            rows.map { rowtext(it, R.id.catalogrowa_text1) })
        assertEquals("5.", rowtext(rows[4], R.id.catalogrowa_index))
        assertEquals("Bavaria", rowtext(rows[4], R.id.catalogrowa_text2))
        rows[4].performClick()
        // A row opens that card's catalog item, which asks the card's question.
        val item = follow(cq, Catalogitem::class.java).get()
        assertEquals("Munich ?", text(item, R.id.catalogitem_title))
        assertEquals("Bavaria", text(item, R.id.catalogitem_answer))
    }

    @Test
    fun feedbacklinkopensthebrowserandattributionshowsitstext() {
        val main = startmain().get()
        click(main, R.id.main_feedback)
        val fb = follow(main, Feedback::class.java).get()
        // The link text wraps the address in "< >"; the intent carries the address without them.
        assertEquals("< http://quizmaker.example/apps/quiz_germany >", text(fb, R.id.feedback_link))
        click(fb, R.id.feedback_link)
        val web = shadowOf(fb).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("http://quizmaker.example/apps/quiz_germany", web.dataString)

        click(main, R.id.main_attribution)
        val at = follow(main, Attribution::class.java).get()
        // The screen shows the attribution text file unchanged. The file is read by a path
        // relative to the test's working directory.
        assertEquals(File("src/main/res/raw/attribution.txt").readText(), text(at, R.id.attribution_text))
    }
}
