/*
 * Shows the quiz's level list, lets the player pick a level, and refreshes completion marks and
 * scores. It reads and writes state in a shared Globals object taken from the application context:
 * the quiz list, the hardness mode and the selected quiz index. Setup runs once in onCreate: it
 * filters rows by mode, highlights the current level, and wires icons and click handlers. Titles,
 * checkmarks and scores are rebuilt in onResume so they follow the current Globals state. Each of
 * the 25 hardcoded row ids lines up by position with an entry of globals.quizes.list.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView

class Levels : Activity()
{//main class
    /**
     * Set at the start of onCreate, before any other method reads it; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var globals : Globals

    override fun onCreate( savedInstanceState : Bundle? )
    {
        super.onCreate( savedInstanceState )
        // The application object must implement Globalcontainer, or this cast throws
        // ClassCastException and the screen cannot open.
        globals = ( applicationContext as Globalcontainer ).fetchglobals()
        setTitle( "Bluefin Quiz: Germany" )
        // The layout must be inflated before walkquizes and seticons, because both look up views
        // by id inside it.
        setContentView( R.layout.levels )
        walkquizes()
        setviewclick( R.id.levels_exit, this::click_exitbutton )
        seticons()
    }//onCreate()

    override fun onResume()
    {
        super.onResume()
        // Title and marks are recomputed here rather than in onCreate so they reflect any Globals
        // changes made while this screen was in the background.
        settitle()
        setchecks()
    }

    override fun onPause()
    {
        super.onPause()
    }

    fun click_exitbutton()
    {
        finish()
    }

    private fun walkquizes()
    {//show only the levels of the current hardness mode, mark the current level
        // Position ii here must match position ii in quizes.list, so the quiz list may hold at
        // most these 25 entries before layoutlist[ii] goes out of bounds.
        val layoutlist = listOf( R.id.levels_ll10, R.id.levels_ll11, R.id.levels_ll12, R.id.levels_ll20,
            R.id.levels_ll21, R.id.levels_ll22, R.id.levels_ll30, R.id.levels_ll31, R.id.levels_ll32,
            R.id.levels_ll40, R.id.levels_ll41, R.id.levels_ll42, R.id.levels_ll50, R.id.levels_ll51,
            R.id.levels_ll52, R.id.levels_ll60, R.id.levels_ll61, R.id.levels_ll62, R.id.levels_ll70, 
            R.id.levels_ll71, R.id.levels_ll72, R.id.levels_ll80, R.id.levels_ll81, R.id.levels_ll90, 
            R.id.levels_ll91 )
        var mode = globals.hardnessmode_option
        var quizes = globals.quizes
        var index = globals.quizindex_option
        // An out-of-range saved index, such as -1 or one equal to the list size, falls back to the
        // first quiz, so the lookup on the next line cannot fail.
        if(( index < 0 )||( index >= quizes.list.size )) index = 0
        // The current level is matched by levelid rather than position, so every visible row
        // sharing that levelid gets the border, not only the row at index.
        var curr_lvlid : Int = quizes.list[index].levelid
        for( ii in 0 until quizes.list.size )
        {
            var listitem = quizes.list[ii]
            // Hardness and mode act as bit flags: a row is shown when they share a bit. Hardness 3
            // with mode 2 gives 3 and 2 = 2, so the row shows; hardness 1 with mode 2 gives 0, so
            // it is hidden.
            if(( listitem.hardness and mode ) == 0 )
            {
                setvisibility( layoutlist[ii], false )
            }
            else
            {
                setvisibility( layoutlist[ii], true )
                if( listitem.levelid == curr_lvlid ) setbackground( layoutlist[ii], R.drawable.twoborder, false )
            }
        }
    }//walkquizes()

    /**
     * luid is the level number wired to the row and llid is that row's container, which is shaded
     * as tap feedback before the selection is handled.
     */
    private fun click_level( luid : Int, llid : Int )
    {
        setbackground( llid, Color.LTGRAY, true )
        // The sequence is cleared before the lookup, so a tap on an empty-review entry still
        // clears it even though the screen then stays open.
        globals.clear_sequence()
        var index = globals.get_quizindex( luid )
        if( globals.is_emptyreview( index )) return
        globals.set_quizindex_option( index )
        // The chosen index is stored in Globals before finishing, so the calling screen can read
        // the new selection once this one closes.
        finish()
    }//click_level()

    /**
     * Runs only from onCreate, so whether a row is clickable follows the empty-review state at
     * creation; a later change is not picked up until the activity is recreated.
     */
    private fun trysetclicks( iconid : Int, textid : Int, luid : Int, llid : Int )
    {//setviewclick both the icon and text, unless the entry is an empty review
        var index = globals.get_quizindex( luid )
        if( globals.is_emptyreview( index )) return
        // Icon and text share one handler, so a tap on either behaves the same.
        setviewclick( iconid, { click_level( luid, llid ) })
        setviewclick( textid, { click_level( luid, llid ) })
    }//trysetclicks()

    private fun seticons()
    {
        // Each row repeats the same pattern: set its image by drawable name, then wire its clicks
        // with the level number that matches its row id suffix. Rows 10–12, 80–81 and 90–91 use
        // one image name, 20–22 another, 30–42 and 70–72 a third, and 50–62 a fourth.
        if( "germany_icon".isEmpty()) setvisibility( R.id.levels_icon10, false )
        else setivimage( R.id.levels_icon10, "germany_icon" )
        trysetclicks( R.id.levels_icon10, R.id.levels_text10, 10, R.id.levels_ll10 )
        if( "germany_icon".isEmpty()) setvisibility( R.id.levels_icon11, false )
        else setivimage( R.id.levels_icon11, "germany_icon" )
        trysetclicks( R.id.levels_icon11, R.id.levels_text11, 11, R.id.levels_ll11 )
        if( "germany_icon".isEmpty()) setvisibility( R.id.levels_icon12, false )
        else setivimage( R.id.levels_icon12, "germany_icon" )
        trysetclicks( R.id.levels_icon12, R.id.levels_text12, 12, R.id.levels_ll12 )
        if( "deu_isgo".isEmpty()) setvisibility( R.id.levels_icon20, false )
        else setivimage( R.id.levels_icon20, "deu_isgo" )
        trysetclicks( R.id.levels_icon20, R.id.levels_text20, 20, R.id.levels_ll20 )
        if( "deu_isgo".isEmpty()) setvisibility( R.id.levels_icon21, false )
        else setivimage( R.id.levels_icon21, "deu_isgo" )
        trysetclicks( R.id.levels_icon21, R.id.levels_text21, 21, R.id.levels_ll21 )
        if( "deu_isgo".isEmpty()) setvisibility( R.id.levels_icon22, false )
        else setivimage( R.id.levels_icon22, "deu_isgo" )
        trysetclicks( R.id.levels_icon22, R.id.levels_text22, 22, R.id.levels_ll22 )
        if( "germany_stars_icon".isEmpty()) setvisibility( R.id.levels_icon30, false )
        else setivimage( R.id.levels_icon30, "germany_stars_icon" )
        trysetclicks( R.id.levels_icon30, R.id.levels_text30, 30, R.id.levels_ll30 )
        if( "germany_stars_icon".isEmpty()) setvisibility( R.id.levels_icon31, false )
        else setivimage( R.id.levels_icon31, "germany_stars_icon" )
        trysetclicks( R.id.levels_icon31, R.id.levels_text31, 31, R.id.levels_ll31 )
        if( "germany_stars_icon".isEmpty()) setvisibility( R.id.levels_icon32, false )
        else setivimage( R.id.levels_icon32, "germany_stars_icon" )
        trysetclicks( R.id.levels_icon32, R.id.levels_text32, 32, R.id.levels_ll32 )
        if( "germany_stars_icon".isEmpty()) setvisibility( R.id.levels_icon40, false )
        else setivimage( R.id.levels_icon40, "germany_stars_icon" )
        trysetclicks( R.id.levels_icon40, R.id.levels_text40, 40, R.id.levels_ll40 )
        if( "germany_stars_icon".isEmpty()) setvisibility( R.id.levels_icon41, false )
        else setivimage( R.id.levels_icon41, "germany_stars_icon" )
        trysetclicks( R.id.levels_icon41, R.id.levels_text41, 41, R.id.levels_ll41 )
        if( "germany_stars_icon".isEmpty()) setvisibility( R.id.levels_icon42, false )
        else setivimage( R.id.levels_icon42, "germany_stars_icon" )
        trysetclicks( R.id.levels_icon42, R.id.levels_text42, 42, R.id.levels_ll42 )
        if( "deu_iflag".isEmpty()) setvisibility( R.id.levels_icon50, false )
        else setivimage( R.id.levels_icon50, "deu_iflag" )
        trysetclicks( R.id.levels_icon50, R.id.levels_text50, 50, R.id.levels_ll50 )
        if( "deu_iflag".isEmpty()) setvisibility( R.id.levels_icon51, false )
        else setivimage( R.id.levels_icon51, "deu_iflag" )
        trysetclicks( R.id.levels_icon51, R.id.levels_text51, 51, R.id.levels_ll51 )
        if( "deu_iflag".isEmpty()) setvisibility( R.id.levels_icon52, false )
        else setivimage( R.id.levels_icon52, "deu_iflag" )
        trysetclicks( R.id.levels_icon52, R.id.levels_text52, 52, R.id.levels_ll52 )
        if( "deu_iflag".isEmpty()) setvisibility( R.id.levels_icon60, false )
        else setivimage( R.id.levels_icon60, "deu_iflag" )
        trysetclicks( R.id.levels_icon60, R.id.levels_text60, 60, R.id.levels_ll60 )
        if( "deu_iflag".isEmpty()) setvisibility( R.id.levels_icon61, false )
        else setivimage( R.id.levels_icon61, "deu_iflag" )
        trysetclicks( R.id.levels_icon61, R.id.levels_text61, 61, R.id.levels_ll61 )
        if( "deu_iflag".isEmpty()) setvisibility( R.id.levels_icon62, false )
        else setivimage( R.id.levels_icon62, "deu_iflag" )
        trysetclicks( R.id.levels_icon62, R.id.levels_text62, 62, R.id.levels_ll62 )
        if( "germany_stars_icon".isEmpty()) setvisibility( R.id.levels_icon70, false )
        else setivimage( R.id.levels_icon70, "germany_stars_icon" )
        trysetclicks( R.id.levels_icon70, R.id.levels_text70, 70, R.id.levels_ll70 )
        if( "germany_stars_icon".isEmpty()) setvisibility( R.id.levels_icon71, false )
        else setivimage( R.id.levels_icon71, "germany_stars_icon" )
        trysetclicks( R.id.levels_icon71, R.id.levels_text71, 71, R.id.levels_ll71 )
        if( "germany_stars_icon".isEmpty()) setvisibility( R.id.levels_icon72, false )
        else setivimage( R.id.levels_icon72, "germany_stars_icon" )
        trysetclicks( R.id.levels_icon72, R.id.levels_text72, 72, R.id.levels_ll72 )
        if( "germany_icon".isEmpty()) setvisibility( R.id.levels_icon80, false )
        else setivimage( R.id.levels_icon80, "germany_icon" )
        trysetclicks( R.id.levels_icon80, R.id.levels_text80, 80, R.id.levels_ll80 )
        if( "germany_icon".isEmpty()) setvisibility( R.id.levels_icon81, false )
        else setivimage( R.id.levels_icon81, "germany_icon" )
        trysetclicks( R.id.levels_icon81, R.id.levels_text81, 81, R.id.levels_ll81 )
        if( "germany_icon".isEmpty()) setvisibility( R.id.levels_icon90, false )
        else setivimage( R.id.levels_icon90, "germany_icon" )
        trysetclicks( R.id.levels_icon90, R.id.levels_text90, 90, R.id.levels_ll90 )
        if( "germany_icon".isEmpty()) setvisibility( R.id.levels_icon91, false )
        else setivimage( R.id.levels_icon91, "germany_icon" )
        trysetclicks( R.id.levels_icon91, R.id.levels_text91, 91, R.id.levels_ll91 )
    }//seticons()

    private fun settitle()
    {
        val mode = globals.hardnessmode_option
        var title : String = ""
        // Only HARD_HARDNESS_QUIZ yields a non-empty title; any other mode leaves the title empty
        // and hides the view below.
        if( mode == HARD_HARDNESS_QUIZ ) title = "Hard mode"
        else if( mode == MEDIUM_HARDNESS_QUIZ ) title = ""
        if( title.isEmpty()) setvisibility( R.id.levels_hardnesstitle, false )
        else
        {
            // The text is set before the view is made visible, so the old title is never shown.
            findViewById<TextView>( R.id.levels_hardnesstitle ).text = title
            setvisibility( R.id.levels_hardnesstitle, true )
        }
    }//settitle()

    private fun setchecks()
    {
        // The check, score and text lists are parallel to quizes.list by position, with the same
        // 25-entry limit as layoutlist.
        val checkslist = listOf( R.id.levels_check10, R.id.levels_check11, R.id.levels_check12, R.id.levels_check20,
            R.id.levels_check21, R.id.levels_check22, R.id.levels_check30, R.id.levels_check31, R.id.levels_check32,
            R.id.levels_check40, R.id.levels_check41, R.id.levels_check42, R.id.levels_check50, R.id.levels_check51,
            R.id.levels_check52, R.id.levels_check60, R.id.levels_check61, R.id.levels_check62, R.id.levels_check70,
            R.id.levels_check71, R.id.levels_check72, R.id.levels_check80, R.id.levels_check81, R.id.levels_check90,
            R.id.levels_check91 )
        val scoreslist = listOf( R.id.levels_score10, R.id.levels_score11, R.id.levels_score12, R.id.levels_score20,
            R.id.levels_score21, R.id.levels_score22, R.id.levels_score30, R.id.levels_score31, R.id.levels_score32,
            R.id.levels_score40, R.id.levels_score41, R.id.levels_score42, R.id.levels_score50, R.id.levels_score51,
            R.id.levels_score52, R.id.levels_score60, R.id.levels_score61, R.id.levels_score62, R.id.levels_score70,
            R.id.levels_score71, R.id.levels_score72, R.id.levels_score80, R.id.levels_score81, R.id.levels_score90,
            R.id.levels_score91 )
        val textslist = listOf( R.id.levels_text10, R.id.levels_text11, R.id.levels_text12, R.id.levels_text20,
            R.id.levels_text21, R.id.levels_text22, R.id.levels_text30, R.id.levels_text31, R.id.levels_text32,
            R.id.levels_text40, R.id.levels_text41, R.id.levels_text42, R.id.levels_text50, R.id.levels_text51,
            R.id.levels_text52, R.id.levels_text60, R.id.levels_text61, R.id.levels_text62, R.id.levels_text70,
            R.id.levels_text71, R.id.levels_text72, R.id.levels_text80, R.id.levels_text81, R.id.levels_text90,
            R.id.levels_text91 )
        var quizes = globals.quizes
        for( ii in 0 until quizes.list.size )
        {
            // Each of the three branches writes both the check image and the score text, so marks
            // left from an earlier onResume are overwritten rather than left stale.
            if( quizes.list[ii].completion == FINISHED_COMPLETION_QUIZ )
            {
                setivimage2( checkslist[ii], R.drawable.greencheck )
                // The percent comes straight from the stored high score, so a highscore of 85
                // shows as "85 %".
                settvtext( scoreslist[ii], "${quizes.list[ii].highscore} %" )
            }
            else if( quizes.list[ii].completion == SKIPPED_COMPLETION_QUIZ )
            {
                // Passing 0 as the image clears any earlier check for this row.
                setivimage2( checkslist[ii], 0 )
                settvtext( scoreslist[ii], "skipped" )
            }
            else
            {
                setivimage2( checkslist[ii], 0 )
                settvtext( scoreslist[ii], "" )
            }
            // This check runs after the completion branches and overrides the score text, so an
            // empty review shows "n/a" even if it was finished or skipped. Here the list position
            // ii is passed as the quiz index, while the click path finds its index through
            // get_quizindex(luid).
            if( globals.is_emptyreview(ii))
            {
                settvtext( scoreslist[ii], "n/a" )
                // The strikethrough marks the label of a row that trysetclicks left without click
                // handlers.
                strikethrough_settvtext( textslist[ii], true )
            }
        }
    }//setchecks()

}//main class
