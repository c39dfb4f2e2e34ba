/*
 * Checks the shipped quiz content through Globals and the raw resources. Every table the levels
 * use must have all its cards, each card family must carry the data its screen needs, and a touch
 * mask must answer correctly inside and beside its state. Tables must also read an index from a
 * zip stream that yields one byte per read. The last test opens one card of each level family from
 * Main, as a person would.
 */
package com.norvira.quiz_germany

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val globals: Globals get() = (RuntimeEnvironment.getApplication() as Globalcontainer).fetchglobals()

    /**
     * Builds a Touchmask from the raw resource that rrawlookup finds by name.
     */
    private fun mask(name: String): Touchmask {
        val m = Touchmask()
        m.tryload(RuntimeEnvironment.getApplication().resources.openRawResource(rrawlookup(name)))
        return m
    }

    @Test
    fun everytableofthequizlistisintheindexwithitscards() {
        val g = globals
        // Collects the tables of every level plus those of allstacktids, each once.
        val tids = g.quizes.list.flatMap { it.tidlist }.toSet() + g.allstacktids.toSet()
        for (tid in tids) {
            // Table 808 and tables whose id is a multiple of 10 hold 16 cards, all others hold 8:
            // 2320 gives 16, 2321 gives 8.
            val expected = if (tid == 808 || tid % 10 == 0) 16 else 8
            assertEquals("table $tid", expected, g.get_highestcid(tid))
            // Each card id from 1 up to the highest must load.
            for (cid in 1..expected) assertNotEquals("card $tid.$cid", null, g.fetchcard(tid, cid))
        }
    }

    @Test
    fun acardofeachfamilyhaswhatitsscreenneeds() {
        val g = globals
        // hint families: the answer is among the hints, text and image alike
        for (tid in listOf(2311, 2331, 2341, 2351, 2371)) {
            // Card 2 of each hint family must have 8 hints, exactly one of which matches the
            // answer in both text and image.
            val c = g.fetchcard(tid, 2)!!
            assertEquals("table $tid", 8, c.hints2.size)
            assertEquals("table $tid", 1, c.hints2.count { it.text == c.answer_text && it.image == c.answer_image })
            // progress in a part shows in the full quiz
            assertEquals(tid / 10 * 10, c.tid_shadow)
            // The shadow card asks the same question.
            assertEquals(c.question_text, g.fetchcard(c.tid_shadow, c.cid_shadow)!!.question_text)
        }
        assertEquals("Bavaria", g.fetchcard(2311, 2)!!.answer_text)
        assertEquals("deu_ba_flag", g.fetchcard(2341, 2)!!.answer_image)
        // map families: the answer image has a mask, found by its name, that holds the state
        val bavaria = g.fetchcard(2321, 2)!!
        assertEquals("Bavaria", bavaria.question_text)
        // (120/320, 50/400) is the centre of grid cell 2, the same point that CardTest's tapmap
        // taps for card 2.
        assertTrue(mask(bavaria.answer_image + "_mask").isin((80 + 40) / 320f, 50 / 400f))
        val munich = g.fetchcard(2361, 2)!!
        assertEquals("Munich", munich.question_text)
        assertTrue(mask(munich.answer_image + "_mask").isin((80 + 40) / 320f, 50 / 400f))
        // the catalog: the state with its capital, facts and links
        val stuttgart = g.fetchcard(808, 1)!!
        // nwiki and vwiki hold percent-encoded page names, as they appear in the links.
        assertEquals(listOf("Baden-Württemberg", "Stuttgart", "Baden-W%C3%BCrttemberg", "Stuttgart"),
            listOf(stuttgart.question_text, stuttgart.answer_text, stuttgart.nwiki, stuttgart.vwiki))
        assertEquals("deu_bw_spoken", stuttgart.facts3[1].audio)
    }

    @Test
    fun atableisreadwhenthezipgivesafewbytesatatime() {
        val zip = ByteArrayOutputStream()
        // Writes one entry; Tables reads from whatever stream its factory lambda returns.
        ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("t.txt")); it.write("000000100000000200050003helloabc".toByteArray()) }
        val tables = Tables {
            // This stream gives at most one byte per read and reports nothing available, so the
            // reader must keep reading until it has every byte it asked for.
            object : FilterInputStream(ByteArrayInputStream(zip.toByteArray())) {
                override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1))
                override fun available() = 0
            }
        }
        val index = tables.fetchtableindex("t.txt")!!
        assertEquals(listOf(2, 24, 0, 5, 5, 3), listOf(index.highestcid, index.indexsize, index.cardindex[1].offset,
            index.cardindex[1].length, index.cardindex[2].offset, index.cardindex[2].length))
        // Card data follows the 24-byte index, and card 2 starts 5 bytes into it, at 24 + 5 = 29,
        // which gives "abc".
        assertEquals("abc", tables.loadstring("t.txt", 29, 3))
    }

    @Test
    fun ashippedmaskisinsidethestateandoutsidebesideit() {
        val hesse = mask("deu_he_map_mask") // state 7: x 164..235, y 104..195
        assertTrue(hesse.isin(164 / 320f, 104 / 400f))
        // The bottom-right edge still counts, half a pixel in at 235.5 and 195.5.
        assertTrue(hesse.isin(235.5f / 320, 195.5f / 400))
        // Points just left of the state, just below it and off the image lie outside.
        assertFalse(hesse.isin(162 / 320f, 150 / 400f))
        assertFalse(hesse.isin(200 / 320f, 197 / 400f))
        assertFalse(hesse.isin(-0.1f, 0.5f))
        val wiesbaden = mask("deu_he_sgt_cap_mask") // the marker: x 190..209, y 140..159
        assertTrue(wiesbaden.isin(200 / 320f, 150 / 400f))
        assertFalse(wiesbaden.isin(170 / 320f, 150 / 400f))
    }

    @Test
    fun alevelofeachfamilyshowsacardwithitsimageoritshints() {
        val mainc = startmain()
        // Levels 21 to 61 ask by hints; levels 11 and 71 ask on the map.
        for ((uid, hints) in listOf(11 to false, 21 to true, 31 to true, 41 to true, 51 to true, 61 to true, 71 to false)) {
            // Each round goes from Main to Levels and back, on the same Main controller.
            val main = picklevel(mainc, resid("levels_text$uid"))
            click(main, R.id.main_resume)
            val cardc = follow(main, Card::class.java)
            val card = cardc.get()
            val c = card.onecard!!
            assertEquals("level $uid", "${c.question_text} ?", text(card, R.id.card_title))
            if (hints) {
                click(card, R.id.card_hintsbg)
                assertTrue("level $uid", shown(card, R.id.card_hints4))
            } else {
                assertTrue("level $uid", shown(card, R.id.card_maintouch))
            }
            // Leaves the card behind before the next level is picked.
            cardc.pause().stop()
        }
    }

    /**
     * Looks up an id resource by name, for the levels_textNN views.
     */
    private fun resid(name: String) = RuntimeEnvironment.getApplication().resources.getIdentifier(name, "id", "com.norvira.quiz_germany")
}
