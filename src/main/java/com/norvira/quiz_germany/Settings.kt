/*
 * Settings screen that reads options from the shared Globals object, shows them as checkable text
 * views and spinners, and writes each user change straight back through the Globals setters.
 * onCreate fetches Globals before any setup helper runs, because every helper reads options from
 * it. The checkbox click handlers flip the view's current state themselves and then store the new
 * value. The reset button takes two presses: the first arms resetconfirm and relabels the button,
 * and onResume disarms it. The second press restores the default options, clears sequence and
 * progress data, saves, and closes the screen.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.Spinner

class Settings : Activity() {

    /**
     * Assigned in onCreate from the application context; being lateinit, any read before that
     * assignment throws.
     */
    lateinit var globals : Globals

    /**
     * True only between the first and second press of the reset button; onResume sets it back to
     * false.
     */
    var resetconfirm = false

/////////////////////////////////////////////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before every setup call below, since each of them reads its starting value
        // from globals.
        globals = (applicationContext as Globalcontainer).fetchglobals()

        setTitle("ExampleStudio: Germany")
        setContentView(R.layout.settings)

        // Exit simply finishes the activity; options are already stored as they change, so there
        // is nothing left to save here.
        setviewclick( this, R.id.settings_exit, this::click_exitbutton )
        setviewclick( this, R.id.settings_reset, this::click_resetbutton )

        setuphardness()

        setupcheckbox( R.id.settings_noanimations, globals.isnoanimations_option, this::click_isnoanimations )

        setupcheckbox( R.id.settings_choices, globals.ishints_option, this::click_ishints )

        setupcheckbox( R.id.settings_timer, globals.istimer_option, this::click_istimer )

        setupcheckbox( R.id.settings_showtips, globals.istips_option, this::click_istips )

        setupcheckbox( R.id.settings_random, globals.israndom_option, this::click_israndom )

        repeatrate_setupspinner( R.id.settings_repeatrate )

        autofliptime_setupspinner( R.id.settings_autofliptime )
    }

/////////////////////////////////////////////////////////////////////////////
    override fun onResume() {
        super.onResume()
        // Disarms a pending reset whenever the screen comes back, so a first press from an earlier
        // visit cannot turn a later single press into a full reset.
        resetconfirm = false
        setbtext( R.id.settings_reset, "Reset all levels and settings" )
    }

/////////////////////////////////////////////////////////////////////////////
    private fun setuphardness() {
        // A non-empty medium string wins and shows the three-level spinner with its label.
        // Otherwise a non-empty hard string shows a single hard-mode checkbox labelled with that
        // string. If both are empty, this method makes neither visible.
        if(globals.mediummodestring.isNotEmpty()) {
            hardness_setupspinner(R.id.settings_mediummode)
            setvisibility(this, R.id.settings_difficultylevel, true)
            setvisibility(this, R.id.settings_mediummode, true)
        } else if(globals.hardmodestring.isNotEmpty() ) {
            settvtext( this, R.id.settings_hardmode, globals.hardmodestring )
            // Checked only when the stored mode is HARD, so a stored MEDIUM shows as unchecked
            // here.
            setupcheckbox( R.id.settings_hardmode, (globals.hardnessmode_option==HARD_HARDNESS_QUIZ), this::click_ishardmode )
            setvisibility(this, R.id.settings_hardmode, true)
        }
    }

/////////////////////////////////////////////////////////////////////////////
    private fun setcheckbox( id : Int, ison : Boolean ) {

        val view = findViewById<CheckedTextView>(id)
        view.isChecked = ison
    }

/////////////////////////////////////////////////////////////////////////////
    private fun getcheckbox( id : Int ) : Boolean {

        val view = findViewById<CheckedTextView>(id)
        return view.isChecked
    }

/////////////////////////////////////////////////////////////////////////////
    private fun setupcheckbox( id : Int, ison : Boolean, f: (id:Int)->Unit ) {

        setcheckbox( id, ison )
        // The lambda passes the view's own id to the handler, so one handler can read and write
        // the same view it was attached to.
        setviewclick( this, id ) { f(id) }
    }

//////////////////////////////////////////////////////////////////////////////
    fun click_exitbutton() {
        finish()
    }

//////////////////////////////////////////////////////////////////////////////
    private fun setbtext( id : Int, s : String ) {

        val view = findViewById<Button>(id)
        view.text = s
    }

//////////////////////////////////////////////////////////////////////////////
    fun click_resetbutton() {

        // The first press only arms the reset and changes the label; nothing is changed until the
        // second press.
        if(resetconfirm==false) {
            resetconfirm = true
            setbtext( R.id.settings_reset, "RESET ALL LEVELS\n(Press again to confirm)" )
            return
        }

//////////////////////////////////////////////////////////////////////////////
        globals.set_isnoanimations_option(false)

        globals.set_ishints_option(true)
        globals.set_istimer_option(false)
        globals.set_istips_option(true)
        globals.set_israndom_option(true)

        globals.set_repeatrate_option( 2 )

        globals.set_autofliptime_option(  0 )

        globals.set_hardnessmode_option( EASY_HARDNESS_QUIZ )

        setcheckbox( R.id.settings_choices, globals.ishints_option )
        setcheckbox( R.id.settings_timer, globals.istimer_option )
        setcheckbox( R.id.settings_showtips, globals.istips_option )
        setcheckbox( R.id.settings_random, globals.israndom_option )

        // Re-running the setup helpers moves the visible controls to the new defaults. Any
        // listener fired by the spinner reselection finds the value already stored, so it returns
        // without writing again.
        setuphardness()

        repeatrate_setupspinner( R.id.settings_repeatrate )

        autofliptime_setupspinner( R.id.settings_autofliptime )
//////////////////////////////////////////////////////////////////////////////

        globals.clear_sequence()

        globals.set_quizindex_option( -1 )

        globals.reset_quizprefs()

        globals.allreset_allstacks()

        globals.save_sequence()

        finish()
    }

/////////////////////////////////////////////////////////////////////////////
    fun click_ishardmode( id : Int ) {

        // The view's current checked state is the source of truth; the new value is its inverse.
        val newcheckmode : Boolean = !getcheckbox(id)

        setcheckbox( id, newcheckmode )

        // Unchecking always means EASY, even if MEDIUM was stored before.
        globals.set_hardnessmode_option( if(newcheckmode==true) HARD_HARDNESS_QUIZ else EASY_HARDNESS_QUIZ )

        // Runs only after the new mode is stored, so the rebuild sees the updated value.
        globals.hardness_rebuild()
    }

///////////////////////////////////////////////////////////////////////////
    fun click_isnoanimations( id : Int ) {

        val newcheckmode : Boolean = !getcheckbox(id)

        setcheckbox( id, newcheckmode )

        globals.set_isnoanimations_option( newcheckmode )
    }

///////////////////////////////////////////////////////////////////////////
    fun click_ishints( id : Int ) {

        val newcheckmode : Boolean = !getcheckbox(id)

        setcheckbox( id, newcheckmode )

        globals.set_ishints_option( newcheckmode )
    }

///////////////////////////////////////////////////////////////////////////
    fun click_istimer( id : Int ) {

        val newcheckmode : Boolean = !getcheckbox(id)

        setcheckbox( id, newcheckmode )

        globals.set_istimer_option( newcheckmode )
    }

///////////////////////////////////////////////////////////////////////////
    fun click_istips( id : Int ) {

        val newcheckmode : Boolean = !getcheckbox(id)

        setcheckbox( id, newcheckmode )

        globals.set_istips_option( newcheckmode )
    }

///////////////////////////////////////////////////////////////////////////
    fun click_israndom( id : Int ) {

        val newcheckmode : Boolean = !getcheckbox(id)

        setcheckbox( id, newcheckmode )

        globals.set_israndom_option( newcheckmode )
    }

///////////////////////////////////////////////////////////////////////////
    private fun hardness_setupspinner( id_in : Int ) {

        val spinner = findViewById<Spinner>(id_in)

        // Maps the stored mode to a spinner position: MEDIUM is 1, HARD is 2, and any other value
        // is 0. The listener below uses the reverse of this mapping.
        var nowidx : Int = when(globals.hardnessmode_option) {
            MEDIUM_HARDNESS_QUIZ -> 1
            HARD_HARDNESS_QUIZ -> 2
            else -> 0
        }

        spinner.setSelection( nowidx )

        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent : AdapterView<*>, view: View?, position : Int, id : Long) {

                val _idx: Int = spinner.getSelectedItemPosition()

                // Compares against the position of the stored option, which setSelection during
                // setup fires this listener with; nowidx follows each stored change below.
                if( _idx == nowidx ) {
                    return;
                }

                // Reverse mapping. For example, position 2 stores HARD, and any position other
                // than 1 or 2 stores EASY.
                val v : Int = when(_idx) {
                    1 -> MEDIUM_HARDNESS_QUIZ
                    2 -> HARD_HARDNESS_QUIZ
                    else -> {
                        EASY_HARDNESS_QUIZ
                    }
                }

                globals.set_hardnessmode_option( v )
                // Keeps the guard above in step with what is stored, so a repeated callback for
                // the same position rebuilds nothing.
                nowidx = _idx

                globals.hardness_rebuild()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Another interface callback
            }
        })
    }

///////////////////////////////////////////////////////////////////////////
    private fun repeatrate_setupspinner( id_in : Int ) {

        val spinner = findViewById<Spinner>(id_in)

        // The repeat rate is stored as the spinner position itself. For example, the reset value 2
        // selects the third entry.
        spinner.setSelection( globals.repeatrate_option )

        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent : AdapterView<*>, view: View?, position : Int, id : Long) {

                val _idx: Int = spinner.getSelectedItemPosition()

                // Skips the write when the position already equals the stored value, which happens
                // on the callback caused by setSelection during setup.
                if( _idx == globals.repeatrate_option ) {
                    return;
                }

                globals.set_repeatrate_option( _idx )
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Another interface callback
            }
        })
    }

///////////////////////////////////////////////////////////////////////////
    private fun autofliptime_setupspinner( id_in : Int ) {

        val spinner = findViewById<Spinner>(id_in)

        // The option is stored in seconds, so it is converted to a position before being selected.
        spinner.setSelection( toindex_autofliptime( globals.autofliptime_option ) )

        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent : AdapterView<*>, view: View?, position : Int, id : Long) {

                val _idx: Int = spinner.getSelectedItemPosition()

                // The comparison is done in seconds, after converting the selected position.
                if( fromindex_autofliptime(_idx)  == globals.autofliptime_option ) {
                    return;
                }

                globals.set_autofliptime_option( fromindex_autofliptime(_idx) )
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Another interface callback
            }
        })
    }

/////////////////////////////////////////////////////////////////////////////
    fun fromindex_autofliptime( index : Int ) : Int {

        // Positions 1 to 15 mean that many seconds, and positions 16, 17 and 18 mean 20, 30 and 60
        // seconds. Position 0 and any other value give 0. For example, 17 gives 30.
        return when(index) {

            in 1..15 -> index
            16 -> 20
            17 -> 30
            18 -> 60
            else -> { 0 }
        }
    }

/////////////////////////////////////////////////////////////////////////////
    private fun toindex_autofliptime( seconds : Int ) : Int {

        // Entry t holds the seconds for position t, making this the inverse of
        // fromindex_autofliptime.
        val autofliptime_table : List<Int> = listOf( 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,20,30,60 )

        // 20, 30 and 60 are matched directly; other values are searched for in the table. For
        // example, 7 returns 7, while a value with no entry, such as 25, falls back to position 0.
        return when(seconds) {
            20 -> 16
            30 -> 17
            60 -> 18
            else -> {
                var yt = 0
                table@for(t in 0..18 ) {

                    if(autofliptime_table.get(t) != seconds) {
                        continue@table
                    } else {
                        yt = t
                        break
                    }
                }
                yt
            }
        }
    }

} // class Settings
