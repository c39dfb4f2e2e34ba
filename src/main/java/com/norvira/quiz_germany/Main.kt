/*
 * The hub activity of a quiz app. Each time it resumes it reads the shared Globals state and shows
 * one of three layouts: the main screen, the finish screen for a completed card sequence, or the
 * end screen once no quizzes remain. Buttons either launch other activities or move the current
 * quiz forward through nextquiz and upsellquiz and then rebuild a screen. Globals is shared with
 * the other activities and holds the quiz index option, where -2 means the end has been reached,
 * plus the card cursor, the sequence, the mode and the hardness mode. onCreate must assign globals
 * before any other method runs.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.Button
import android.widget.ImageView
import kotlin.random.Random

public class Main : Activity() {

    /**
     * Assigned in onCreate from the application's Globalcontainer, and every other method reads
     * it.
     */
    lateinit var globals: Globals
    /**
     * Set by onResume, nextquiz and upsellquiz; the setup methods skip their quiz-specific views
     * while it is null.
     */
    var quiz: Quiz? = null

    /*======================================================================
        Setup Methods
        Build and initialize views for the various screens/dialog boxes.
      ======================================================================*/

    private fun setup_theend() {
        setContentView(R.layout.theend)

        setviewclick(R.id.theend_exit, { theendrestart() })

        // At most one upgrade is offered. Medium is offered only from easy, and only when a
        // medium-mode string exists. Otherwise hard is offered when a hard-mode string exists and
        // the mode is not already hard. For example, easy mode with an empty medium string falls
        // through to the hard branch.
        if ((!globals.mediummodestring.isEmpty())
            && (globals.hardnessmode_option == EASY_HARDNESS_QUIZ)
        ) {
            setvisibility(R.id.theend_mediumtext, true)
            setvisibility(R.id.theend_mediumbutton, true)
            setvisibility(R.id.theend_hardtext, false)
            setvisibility(R.id.theend_hardbutton, false)
            setviewclick(R.id.theend_mediumbutton, { theendmediumrestart() })
        } else if ((!globals.hardmodestring.isEmpty())
            && (globals.hardnessmode_option != HARD_HARDNESS_QUIZ)
        ) {
            setvisibility(R.id.theend_mediumtext, false)
            setvisibility(R.id.theend_mediumbutton, false)
            setvisibility(R.id.theend_hardtext, true)
            setvisibility(R.id.theend_hardbutton, true)
            setviewclick(R.id.theend_hardbutton, { theendhardrestart() })
        } else {
            // Neither upgrade applies, so only the exit button leads onward.
            setvisibility(R.id.theend_mediumtext, false)
            setvisibility(R.id.theend_mediumbutton, false)
            setvisibility(R.id.theend_hardtext, false)
            setvisibility(R.id.theend_hardbutton, false)
        }

        settvtext(R.id.theend_banner, "Germany Quiz")
    }

    private fun setup_finish() {
        setContentView(R.layout.finish)

        setviewclick(R.id.finish_exit, { finishexit() })
        setviewclick(R.id.finish_image, { finishexit() })
        setviewclick(R.id.finish_review, { finishreview() })
        setviewclick(R.id.finish_repeat, { finishrepeat() })
        setviewclick(R.id.finish_upsell, { finishupsell() })
        setviewclick(R.id.finish_bonus, { finishbonus() })

        val iv = findViewById<ImageView>(R.id.finish_image)
        if (quiz != null) {
            val q = quiz    // Note: kotlin can't "see through" quiz being non-null, so
            // its "!!" every access...
            val res = rrawlookup(q!!.getImagename())
            if (res != 0) iv.setImageResource(res)
        }

        // countsuccess yields the pair (total, correct). Integer division truncates, so 7 of 9
        // gives 700 / 9 = 77, and a total of 0 gives 0 rather than a division by zero.
        val (total: Int, correct: Int) = globals.countsuccess()
        val percent: Int = when {
            total == 0 -> 0
            else -> correct * 100 / total
        }
        var msg: String
        var reviewable: Boolean
        // Branches are tried top-down with strict comparisons, so exactly 95% gets "Well done" and
        // exactly 90% gets "Good job". Perfect is tested first, so 0 of 0 also reports Perfect.
        when {
            correct == total -> {
                msg = "Perfect! You didn't miss any!"
                reviewable = false
            }
            percent > 95 -> {
                msg = "Congratulations! You answered " + percent + "% correctly!"
                reviewable = true
            }
            percent > 90 -> {
                msg = "Well done! You answered " + percent + "% correctly."
                reviewable = true
            }
            percent > 80 -> {
                msg = "Good job, you answered " + percent + "% correctly."
                reviewable = true
            }
            else -> {
                msg = "You answered " + percent + "% correctly."
                reviewable = true
            }
        }
        settvtext(R.id.finish_stats, msg)

        // Mode 2 hides the review button even when answers were missed.
        if (globals.mode_option == 2) reviewable = false

        if (quiz != null) {
            settvtext(R.id.finish_banner, quiz!!.getMaintitle())

            // The upsell button appears only when the quiz has upsell text and is not a review
            // quiz.
            if ((!quiz!!.getUpsell().isEmpty()) && (!quiz!!.isreview)) {
                settvtext(R.id.finish_upsell, quiz!!.getUpsell())
                setvisibility(R.id.finish_upsell, true)
            } else {
                setvisibility(R.id.finish_upsell, false)
            }
        }

        setvisibility(R.id.finish_review, reviewable)

        // The bonus button is shown only when the next quiz matching the hardness mode is a
        // non-level quiz.
        val nextbonus: Quiz? = isnextquizabonus()
        if (nextbonus == null) {
            setvisibility(R.id.finish_bonus, false)
        } else {
            settvtext(R.id.finish_bonus, "Optional level: " + nextbonus.getMaintitle())
            setvisibility(R.id.finish_bonus, true)
        }

        // This runs every time the finish screen is built. In mode 1, which is the review of
        // missed cards, it records 0 instead of the percent.
        if (globals.mode_option == 1) {
            globals.finishquiz(0) // different set of cards
        } else {
            globals.finishquiz(percent)
        }

    }

    private fun setup_main() {
        val sentences: Array<String> = arrayOf(
            "The more you quiz yourself, the more you\'ll learn.",
            "Don't feel bad about missing questions.",
            "You can skip levels if you want to.",
            "There is a harder mode in Settings if you find it too easy."
        )
        setContentView(R.layout.main)

        setviewclick(R.id.main_resume, { click_resume() })
        setviewclick(R.id.main_catalogquiz, { click_catalogquiz() })
        setviewclick(R.id.main_image, { click_resume() })
        setviewclick(R.id.main_settings, { click_settings() })
        setviewclick(R.id.main_levels, { click_levels() })
        setviewclick(R.id.main_catalog, { click_catalog() })
        setviewclick(R.id.main_touchmap, { click_touchmap() })
        setviewclick(R.id.main_feedback, { click_feedback() })
        setviewclick(R.id.main_attribution, { click_attribution() })

        val welcome: String = "This app helps you learn the states of Germany."
        // welcome is non-empty here, so the banner shows welcome followed by one of the four
        // sentences, picked by a random index from 0 to 3.
        when {
            (!welcome.isEmpty()) ->
                settvtext(
                    R.id.main_banner, welcome + " " +
                            sentences[(0 until 4).random(Random)]
                )

            (globals.isstart()) ->
                settvtext(
                    R.id.main_banner, "Welcome!\n\n" + welcome +
                            " You will be re-tested on any that you don\'t know, so don\'t feel bad " +
                            "about missing any!\n\nPress \"Start\" to begin."
                )

            else -> settvtext(
                R.id.main_banner, welcome +
                        " You will be re-tested on any that you don\'t know, so don\'t feel bad " +
                        "about missing any!"
            )
        }

        val iv = findViewById<ImageView>(R.id.main_image)
        if (quiz != null) {
            val q = quiz    // Note: kotlin can't "see through" quiz being non-null, so
            // its "!!" every access...
            val res = rrawlookup(q!!.getImagename())
            if (res != 0) iv.setImageResource(res)

            settvtext(R.id.main_quiztitle, q.getMaintitle())

            // The underline covers only the level string, not the trailing colon. For "Level 2"
            // (length 7), indices 0–6 are underlined and the colon at 7 is not.
            val cs = SpannableString(q.getLevelstr() + ":")
            cs.setSpan(UnderlineSpan(), 0, q.getLevelstr().length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            settvss(R.id.main_levelstr, cs)

            settvtext(R.id.main_quizinst, q.getInstructions())

            // Mode 1 adds a second instruction line saying that missed questions are being
            // reviewed.
            if (globals.mode_option == 1) {
                settvtext(R.id.main_quizinst2, "Reviewing missed questions")
                setvisibility(R.id.main_quizinst2, true)
            } else {
                setvisibility(R.id.main_quizinst2, false)
            }
        }

        when {
            (globals.furthest_cardsequence == 0) -> setbuttontext(R.id.main_resume, "Start")
            else -> setbuttontext(R.id.main_resume, "Resume")
        }

        setvisibility(R.id.main_catalog, true)
    }

    /*======================================================================
        Activity Overrides
      ======================================================================*/

    override fun onResume() {
        super.onResume()

        // Persists the sequence before the screen is chosen, matching the save in onPause.
        globals.save_sequence()

        var q: Int = globals.quizindex_option
        // An index past the end of the list is treated like -1, so a fresh quiz is picked from the
        // start.
        if (q >= globals.quizes.list.size) q = -1

        // -2 is the end state set by nextquiz when the list runs out.
        if (q == -2) {
            setup_theend()
            return
        }

        // Negative indices restart the search at index 0 via nextquiz(true, false).
        if (q < 0) nextquiz(true, false)
        else quiz = globals.quizes.list[q]

        // The finish screen appears only when the cursor is non-zero and equals the sequence size,
        // i.e. every card is done. For example, 10 of 10 shows finish, while 0 or 4 of 10 shows
        // main.
        when {
            (globals.cursor_cardsequence == 0) || (globals.cursor_cardsequence != globals.cardsequence.size) ->
                setup_main()
            else ->
                setup_finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the sequence whenever another activity, such as Card, comes to the front.
        globals.save_sequence()
    }

    /*======================================================================
        Utilities
      ======================================================================*/

    fun setbuttontext(id: Int, t: String) {
        findViewById<Button>(id).setText(t)
    }

    /**
     * Reified so that T::class.java can name the target activity, which requires the function to
     * be inline.
     */
    inline fun <reified T> startintent(a: Activity) {
        val intent: Intent = Intent()
        intent.setClass(a, T::class.java)
        startActivity(intent)
    }

    fun trycardactivity() {
        // The score is updated before the remaining cards are counted. With no cards left, no Card
        // activity starts and the current screen stays.
        globals.setscore()
        if (globals.count_cardsleft() > 0) {
            val intent: Intent = Intent()
            intent.setClass(this, Card::class.java)
            startActivity(intent)
        }
    }

    /*======================================================================
        Main Screen
      ======================================================================*/

    fun click_resume() {
        // A sequence is built only when none exists, so Resume continues an unfinished sequence.
        if (!globals.is_hassequence()) globals.build_quiz(quiz)
        trycardactivity()
    }

    fun click_catalogquiz() {
        val intent: Intent = Intent()
        intent.setClass(this, Catalogquiz::class.java)
        startActivity(intent)
    }

    fun click_settings() {
        val intent: Intent = Intent()
        intent.setClass(this, Settings::class.java)
        startActivity(intent)
    }

    fun click_levels() {
        val intent: Intent = Intent()
        intent.setClass(this, Levels::class.java)
        startActivity(intent)
    }

    fun click_catalog() {
        val intent: Intent = Intent()
        intent.setClass(this, Catalog::class.java)
        startActivity(intent)
    }

    fun click_touchmap() {
        val intent: Intent = Intent()
        intent.setClass(this, Zoomimage::class.java)
        // The only launcher here that passes an extra: key "touchmap" with value "maintouch".
        intent.putExtra("touchmap", "maintouch")
        startActivity(intent)
    }

    fun click_feedback() {
        val intent: Intent = Intent()
        intent.setClass(this, Feedback::class.java)
        startActivity(intent)
    }

    fun click_attribution() {
        val intent: Intent = Intent()
        intent.setClass(this, Attribution::class.java)
        startActivity(intent)
    }

    /*======================================================================
        Finish Screen
      ======================================================================*/

    private fun upsellquiz() {
        if (quiz == null) return
        // nexthardestbits gives a hardness bitmask. The first quiz with the same levelid that
        // shares a bit with it and yields a non-empty sequence becomes current. The mode is reset
        // to 0 and the sequence cleared even if no such quiz is found, and then quiz and index
        // stay unchanged.
        val upsellhardness = globals.nexthardestbits(quiz!!.hardness)
        globals.set_mode_option(0)
        for (i in 0..(globals.quizes.list.size - 1)) {
            val q: Quiz = globals.quizes.list[i]
            if ((q.levelid != quiz!!.levelid) || ((q.hardness and upsellhardness) == 0)) continue

            globals.clear_sequence()
            globals.build_quiz(q)
            if (globals.is_hassequence()) {
                globals.set_quizindex_option(i)
                quiz = q
                return
            }
        }
    }

    private fun nextquiz(isstart: Boolean, bonusok: Boolean) {
        // Normally the scan starts after the current index; isstart makes it start at 0.
        var cur: Int = globals.quizindex_option   // may be -1 (no quiz selected)
        if (isstart) cur = -1 // skip over
        val mode = globals.hardnessmode_option

        var i: Int = cur + 1
        while (true) {
            // Running off the end clears the sequence and sets -2, so callers show the end screen.
            // For example, with 5 quizzes, cur 3 and quiz 4 excluded, i reaches 5.
            if (i == globals.quizes.list.size) {
                globals.clear_sequence()
                globals.set_quizindex_option(-2)
                return
            }

            val q: Quiz = globals.quizes.list[i]
            // The sequence is cleared for every index examined, including skipped ones.
            globals.clear_sequence()
            // Non-level quizzes are taken only when bonusok is true, and quizzes whose hardness
            // shares no bit with the mode are always skipped.
            if ((!q.islevel) && (!bonusok)) {
                ++i; continue
            }
            if ((q.hardness and mode) == 0) {
                ++i; continue
            }

            globals.set_quizindex_option(i)
            quiz = q

            globals.build_quiz(q)
            if (globals.is_hassequence()) break
            // A quiz that builds an empty sequence is marked skipped through globals and the scan
            // moves on.
            globals.skipquiz(i)
            ++i; continue
        }
    }

    private fun isnextquizabonus(): Quiz? {
        val cur = globals.quizindex_option    // may be -1 (no quiz selected)
        val mode = globals.hardnessmode_option

        // Looks only at the first later quiz that matches the hardness mode. It returns that quiz
        // if it is not a level; a level or the end of the list gives null. Unlike nextquiz, it
        // builds no sequence.
        var i: Int = cur + 1
        while (true) {
            if (i >= globals.quizes.list.size) {
                return null
            }

            val q: Quiz = globals.quizes.list[i]
            if ((q.hardness and mode) == 0) {
                ++i; continue
            }
            return when {
                (q.islevel) -> null
                else -> q
            }
        }
    }

    fun theendrestart() {
        // Restarts from the first eligible quiz under the current hardness mode.
        nextquiz(true, false)
        setup_main()
    }

    fun theendmediumrestart() {
        // The mode is stored before restarting, so nextquiz filters by the new hardness.
        globals.set_hardnessmode_option(MEDIUM_HARDNESS_QUIZ)
        theendrestart()
    }

    fun theendhardrestart() {
        globals.set_hardnessmode_option(HARD_HARDNESS_QUIZ)
        theendrestart()
    }

    fun finishexit() {
        // Advances to the next level quiz. If none remain, the index is -2 and the end screen is
        // shown.
        nextquiz(false, false)
        when {
            (globals.quizindex_option == -2) -> setup_theend()
            else -> setup_main()
        }
    }

    fun finishbonus() {
        // Same as finishexit, but bonusok lets nextquiz select the non-level quiz that the bonus
        // button named.
        nextquiz(false, true)
        when {
            (globals.quizindex_option == -2) -> setup_theend()
            else -> setup_main()
        }
    }

    fun finishupsell() {
        // The main screen is rebuilt whether or not a harder quiz was found.
        upsellquiz()
        setup_main()
    }

    fun finishrepeat() {
        // In review mode, Repeat reviews the missed cards again; otherwise it rebuilds the full
        // quiz.
        when {
            (globals.mode_option == 1) -> globals.review_sequence(quiz)
            else -> globals.build_quiz(quiz)
        }
        trycardactivity()
    }

    fun finishreview() {
        globals.review_sequence(quiz)
        trycardactivity()
    }

    /*======================================================================
        Main Activity
      ======================================================================*/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Global object
        globals = (getApplicationContext() as Globalcontainer).fetchglobals()

        // Globals is fetched before this check. When the activity is not its task's root it
        // finishes at once, without setting the title.
        if (!isTaskRoot()) {
            finish()
            return
        }

        setTitle("Brightfield Apps: Germany")
    }
}
