/*
 * Holds the quiz state shared by the activities: the quiz list, per-table card flags, the card
 * sequence with its cursor, and the user options, all kept in SharedPreferences. setup must run
 * first, because it fills the quiz list, opens the preferences, loads Tables from a raw resource
 * and restores the options and the saved sequence. build_quiz and review_sequence create a
 * sequence from the flags in tablestats. _markcard updates a card's flags after an answer and may
 * insert the card again further on, and save_sequence writes the sequence and any dirty table
 * flags back. Most methods decode flags through the one shared cf_temp, so they must not overlap.
 */
package com.norvira.quiz_germany

import android.content.Context
import android.content.SharedPreferences

/**
 * Quiz flags are bit values: bonus 1, review 2, nonrandom 4.
 */
const val ISNONRANDOMFLAG_QUIZ : Int = 4     //under Flags
/**
 * Hardness values are bit masks too, with easy 1, medium 2 and hard 4, and the combined values are
 * unions: 3 is easy and medium, 6 is medium and hard, 7 is all three.
 */
const val HARD_HARDNESS_QUIZ : Int  = 4       //under Hardness
const val MEDIUMHARD_HARDNESS_QUIZ : Int  = 6 //under Hardness
const val EASYMEDIUM_HARDNESS_QUIZ : Int = 3   //under Hardness
const val ALL_HARDNESS_QUIZ : Int = 7          //under Hardness
const val ISBONUSFLAG_QUIZ : Int = 1        //under Flags
const val ISREVIEWFLAG_QUIZ : Int = 2        //under Flags
const val MEDIUM_HARDNESS_QUIZ : Int = 2      //under Hardness
const val EASY_HARDNESS_QUIZ : Int = 1  //under Hardness

/**
 * Completion codes for Quiz.completion: skipquiz moves NONE to SKIPPED, and finishquiz sets
 * FINISHED.
 */
const val NONE_COMPLETION_QUIZ : Int = 0
const val FINISHED_COMPLETION_QUIZ : Int = 1
const val SKIPPED_COMPLETION_QUIZ : Int = 2

//Card Cardflags
const val ISDONEEVER_BIT_CARDFLAGS : Int = 0b00010000
/**
 * The single flag bits sit at bits 3 to 7, above BITMASK_STATE, so setting one never changes the
 * state field.
 */
const val ISMISSEDEVER_BIT_CARDFLAGS : Int = 0b00100000
const val ISMISSEDRUN_BIT_CARDFLAGS : Int = 0b01000000
const val ISDELETED_BIT_CARDFLAGS : Int = 0b00001000

const val ISMISSEDLEVEL_BIT_CARDFLAGS : Int = 0b10000000

const val BITMASK_STATE_CARDFLAGS : Int = 0b00000111
const val TODO_STATE_CARDFLAGS: Int = 2
const val LEARN1_STATE_CARDFLAGS : Int = 3
const val LEARN2_STATE_CARDFLAGS : Int = 4
const val DONE_STATE_CARDFLAGS : Int = 1
const val NONE_STATE_CARDFLAGS : Int = 0
const val NOTDEFINED_BIT_CARDFLAGS : Int = 0x100
const val BLANK_CARDFLAGS : Int = 0

class Globals {
    public val defshared = "DEF"
    public var isloaded = false
    public  var context: Context? = null
    public var sharedprefs: SharedPreferences? = null
    public val DBG="DEBUG"


    public var tables: Tables? = null
    public val quizes = Quizes()

    public val textsquish = Textsquish()

    /**
     * Card statistics keyed by table id, filled lazily by fetchtablestats on first access.
     */
    public val tablestats = mutableMapOf<Int, TableStats>()
    fun isstart(): Boolean=isfirst // should not appear after the first time
    public var isfirst=true

    public var save_dirty=false // did we change the sequence since last save ?

    // list of cards, reflecting the ordering of the sequence, with newly added cards at the end
    var cardsequence = mutableListOf<OneCardRef>()
    var sequencebackup = mutableListOf<OneCardRef>() // only for Review games, this we will restart instead of normal

    // cursor in cardsequence
    var cursor_cardsequence=0
    /**
     * Moves back one card; at 0 it returns without marking anything dirty.
     */
    fun left_cursor() {
        if(cursor_cardsequence==0) return
        save_dirty=true
        cursor_cardsequence--
    }
    /**
     * At the last card the cursor is set to size, one past the end, which fetchcard_sequence
     * treats as no card: with size 5 and cursor 4 it becomes 5. Otherwise it advances and raises
     * furthest_cardsequence when needed.
     */
    fun right_cursor() {
        if(cursor_cardsequence+1 >= cardsequence.size) {
            cursor_cardsequence = cardsequence.size
            return
        }

        save_dirty = true
        cursor_cardsequence++
        if (cursor_cardsequence > furthest_cardsequence) furthest_cardsequence = cursor_cardsequence
    }
    /**
     * True only while the cursor is on the final entry; after right_cursor passes the end it is
     * false.
     */
    fun islastcard_cursor(): Boolean=cursor_cardsequence+1==cardsequence.size

    /**
     * Highest cursor position reached; insertsequence and _markcard insert only at or after this
     * index.
     */
    var furthest_cardsequence=0

    fun is_hassequence(): Boolean=cardsequence.size!=0

    fun clear_sequence() {
        save_dirty=true
        cardsequence= mutableListOf()
        cursor_cardsequence=0
        furthest_cardsequence=0
    }
    /**
     * Marks each reference among the first furthest_cardsequence entries, those already reached,
     * so insertsequence does not add them again; lookups rely on OneCardRef equality.
     */
    fun buildexistingmap(): MutableMap<OneCardRef,Boolean> {
        val r = mutableMapOf<OneCardRef,Boolean>()
        repeat(furthest_cardsequence) {i->
            r[cardsequence[i]]=true
        }
        return r
    }
    /**
     * Adds cards of one table to the live sequence according to mode_option. Mode 0 takes cards
     * not done or missed in this level, mode 1 takes cards ever missed, and any other mode takes
     * every card with a state. NONE cards and cards already reached are skipped.
     */
    fun insertsequence(ts:TableStats) {
        val mode=mode_option
        val tid=ts.tid

        save_dirty=true // we will probably add something
        ts.flattenstatus()

        val existingmap=buildexistingmap()
        for( i in 1..ts.highest) {
            cf_temp.loadfromint(ts.cardflags[i])
            if(cf_temp.state==NONE_STATE_CARDFLAGS) continue
            val doinsert = when (mode) {
                0 -> cf_temp.state != DONE_STATE_CARDFLAGS || cf_temp.ismissed_level
                1 -> cf_temp.ismissed_ever
                else -> true
            }
            if(!doinsert) continue
            val ref= OneCardRef(tid,i )
            if(existingmap.containsKey(ref)) continue
            // randomly put it between the furthest position reached and the end
            val stackend=cardsequence.size
            // Index drawn from furthest to size inclusive, so a new card never lands among reached
            // entries; furthest 3 and size 10 give 3 to 10, where 10 appends.
            val indexin= (furthest_cardsequence .. stackend).random()
            cardsequence.add(indexin,ref)

        }

    }
    // card at the given index, or at the cursor for a negative index
    fun fetchcard_sequence(idx_in:Int): OneCard? {
        var idx=idx_in
        if(idx<0) idx=cursor_cardsequence
        // Null once the cursor is past the end, for example after right_cursor has set it to size.
        if(idx>=cardsequence.size) return null
        val ref=cardsequence[idx]
        return tables?.fetchcard(ref.tid,ref.cid)

    }
    // get card with tid cid
    fun fetchcard(tid:Int, cid: Int): OneCard? {
        return tables?.fetchcard(tid,cid)
    }

    /**
     * Does nothing unless save_dirty is set and preferences exist. The sequence is flattened into
     * tid, cid pairs through textsquish, and only tables whose isdirty is set rewrite their flags
     * under cfs_ plus the table id.
     */
    fun save_sequence() {
        if(!save_dirty) return
        val sp = sharedprefs?:return

        // serialize
        textsquish.reset()
        for(v in cardsequence) {
            textsquish.add(v.tid)
            textsquish.add(v.cid)
        }


        val editor = sp.edit()
        // Any save ends the first-run state, so isstart then returns false.
        isfirst=false
        editor.putBoolean("isfirst", isfirst)
        editor.putString("sequence", textsquish.getstring())
        editor.putInt("cursor", cursor_cardsequence)
        editor.putInt("furthest",furthest_cardsequence)

        for((_,v) in tablestats) {
            if (v.isdirty) {
                v.isdirty = false
                editor.putString("cfs_" + v.tid, v.fetchcardstring())
            }
        }
        editor.apply()
        save_dirty=false
    }

    /**
     * Appends the tid, cid pairs written by save_sequence to cardsequence and needs tables loaded.
     * A trailing unpaired number is ignored because the loop stops when either value is missing.
     */
    fun load_sequence(s: String ) {

        if(tables==null) {
            // just defaults
            cursor_cardsequence = 0
            furthest_cardsequence = 0
            return
        }

        if(s=="") {
            cursor_cardsequence=0
            furthest_cardsequence=0
            cardsequence= mutableListOf()
            return
        }

        val iter=textsquish.getiterator(s)

        var i=0
        val memo = mutableMapOf<Int, OneCardRef>()
        while(true) {
            val tid=if(iter.hasNext()) iter.next() else break
            val cid=if(iter.hasNext()) iter.next() else break
            // A pair whose card length is 0 is dropped. i counts kept pairs, so when the dropped
            // pair lies before the cursor, cursor and furthest shift down by one: with saved
            // cursor 5 and the pair at index 2 dropped, the cursor becomes 4 and still points at
            // the same card.
            if(tables!!.fetchcardlength(tid,cid )==0) {
                // table or card not valid, skip it and keep the cursor on the same card
                if(i<cursor_cardsequence) {
                    cursor_cardsequence--
                    furthest_cardsequence--
                }
                continue // skip the table/card
            }
            // tid goes in the high 16 bits and cid in the low ones, so repeated pairs share one
            // OneCardRef; tid 2 and cid 7 give 131079. The key stays distinct only while cid is
            // below 65536.
            val memoref=(tid shl 16) or cid
            var ref=memo[memoref]
            if(ref==null) {
                ref=OneCardRef(tid,cid)
                memo[memoref] = ref
            }
            cardsequence.add(ref)
            i++
        }

    }
    /**
     * Builds the error-review sequence and resets cursor and furthest to 0. If mode 1 is already
     * active, it resets the level flags of active tables and restores sequencebackup. Otherwise it
     * switches to mode 1, collects active cards missed in this level, clears each card's level
     * flags and stores a copy as sequencebackup.
     */
    fun review_sequence(quiz: Quiz?) {
        if(tables==null) return
        if(quiz==null) return

        cursor_cardsequence=0
        furthest_cardsequence=0
        if(mode_option==1) {
            // regenerate main AS IF we were starting the error quiz the very first time
            for((tid,v) in tablestats) {
                if (v.isactive)
                    v.resetlevel() // just count the old errors as new
            }

            cardsequence=ArrayList(sequencebackup)

        } else {
            set_mode_option(1)
            if(cardsequence.size!=0) {
                cardsequence		 = mutableListOf() // should not have anything in sequence now
            }
            for((tid,v) in tablestats) {

                if(!v.isactive) continue
                val l=v.highest

                for ( cid in 1 .. l) {
                    cf_temp.loadfromint(v.cardflags[cid])
                    if(cf_temp.state==NONE_STATE_CARDFLAGS) continue
                    if(cf_temp.ismissed_level) {
                        cardsequence.add(OneCardRef(tid,cid))
                    }

                    cf_temp.resetlevel() // just count the old errors as new
                    // cf_temp is only a decoded copy, so the reset must be written back into the
                    // table.
                    v.cardflags[cid]=cf_temp.backtoint()
                }
            }

            sequencebackup=ArrayList(cardsequence)
        }
        // rebuilding from all the errors, has optional randomization

        if (israndom_option) {
            if((!quiz.isnonrandom)) cardsequence.shuffle()
        }

        save_dirty=true

    }
    /**
     * Returns the first quiz in list order on the same level whose hardness shares any bit with
     * the mask, and levelid 0 never matches. Hardness 6 matches a quiz of 4 or 2 but not one of 1.
     */
    fun findmatchingquiz(levelid:Int,hardness:Int):Quiz? {
        if(levelid==0) return null
        for (q in quizes.list) {
            // same level req same hardness
            if(q.levelid!=levelid) continue
            if((q.hardness and hardness)==0) continue

            return q
        }
        return null
    }
    /**
     * Switches to the quiz of the current level that fits hardnessmode_option and rebuilds it. It
     * is skipped when no quiz is selected, in mode 1, or when nothing matches; the match can be
     * the current quiz itself.
     */
    fun hardness_rebuild () {
        // same level different hardness
        if(quizindex_option<0) return // no quiz selected
        if(mode_option==1) return // special mode, no rebuild
        val q= findmatchingquiz(quizes.list[quizindex_option].levelid,hardnessmode_option) // find
        if(q==null) return
        set_quizindex_option(get_quizindex(q.uid))
        build_quiz(q)
    }
    /**
     * Only the quiz's tables stay active. Each one first takes flags from its shadow cards and
     * then has its level flags reset, and build_sequence comes last because it reads isactive and
     * those flags.
     */
    fun build_quiz(q:Quiz?) {
        if(q==null) return
        inactivate_tablestats()
        for(tid in q.tidlist) {
            activate_tablestats(tid)
            copytoshadows_tablestats(tid)
            reset_tablestats(tid)
        }
        build_sequence(q)
    }
    fun build_catalog(q:Quiz?) {
        if(q==null) return
        for(tid in q.tidlist) {
            val ts=fetchtablestats(tid)?:return
            ts.tid
            ts.highest
        }
    }
    /**
     * Mode 0 lists every card with a state in each active table, and mode 2 only those missed in
     * the current run. Any other mode leaves the sequence empty. When tables is null, nothing is
     * reset.
     */
    fun build_sequence(quiz:Quiz) {
        if(tables==null) return // should not happen

        cursor_cardsequence=0
        furthest_cardsequence=0
        if(cardsequence.size!=0)
            cardsequence		 = mutableListOf() // should not have anything in sequence at the moment
        if(mode_option==0) { // build a traditional 'quiz' sequence

            for ((tid, v) in tablestats) {

                if (!v.isactive) continue
                val l = v.highest

                for (cid in 1..l) {
                    cf_temp.loadfromint(v.cardflags[cid])
                    if (cf_temp.state != NONE_STATE_CARDFLAGS) {
                        cardsequence.add(OneCardRef(tid, cid))
                    }
                }
            }
        } else if(mode_option==2) { // review of the cards missed in this run
            for ((tid, v) in tablestats) {
                if (!v.isactive) continue
                val l = v.highest

                for (cid in 1..l) {
                    cf_temp.loadfromint(v.cardflags[cid])
                    if (cf_temp.state != NONE_STATE_CARDFLAGS && cf_temp.ismissed_run) {

                        cardsequence.add(OneCardRef(tid, cid))
                    }

                }
            }
        }
        if (israndom_option) {
            if(!quiz.isnonrandom) cardsequence.shuffle()
        }
        save_dirty=true

    }
    // this is specifically for the review quizes
    fun is_emptyreview(qidx:Int):Boolean {
        // non-review quizes are never empty
        val q=quizes.list[qidx]
        if(!q.isreview) return false
        for(tid in q.tidlist) {
            // Tables without stats are skipped instead of counting as empty.
            val ts=fetchtablestats(tid)?:continue
            for(i in 1 .. ts.highest) {
                cf_temp.loadfromint(ts.cardflags[i])
                // One card with a state that was missed in this run is enough to make the review
                // non-empty.
                if(cf_temp.state!=NONE_STATE_CARDFLAGS&&cf_temp.ismissed_run ) {
                    return false
                }
            }
        }
        return true
    }
    // just for card left stat
    fun count_cardsleft():Int = cardsequence.size - cursor_cardsequence

    /**
     * Table and card id picked in the catalog list, set through set_catalogcursor.
     */
    var tableid_catalog=-1
    var cursor_catalog=0

    /**
     * 0 is the normal quiz, 1 the error review and 2 the run review; set_quizindex_option chooses
     * 0 or 2, and review_sequence chooses 1.
     */
    public var mode_option=0
    public var hardnessmode_option=1
    public var ishints_option=true
    public var istips_option=true
    public var israndom_option=true
    public var istimer_option=false
    public var isnoanimations_option=false
    /**
     * Looked up by getrepoff: 0 turns repeats off, and 1 to 3 give offsets 3, 5 and 10.
     */
    public var repeatrate_option = 2
    public var autofliptime_option = 0 // 0 for none
    public var backup_autofliptime_option = 10 // backup
    public var quizindex_option:Int=-1 // do not start new quiz by default
    fun set_catalogcursor( tid:Int, cid:Int) {
        tableid_catalog=tid
        cursor_catalog=cid
    }
    /**
     * Like every setter below, this returns early on an unchanged value, and also when preferences
     * are missing, in which case the field stays as it was.
     */
    fun set_hardnessmode_option(h:Int) {
        if(hardnessmode_option==h) return
        val sp=sharedprefs ?: return

        val editor = sp.edit()

        editor.putInt("hardnessmode",h)
        editor.apply()
        hardnessmode_option=h
    }
    fun set_isnoanimations_option(b:Boolean) {
        if(isnoanimations_option==b) return
        val sp=sharedprefs ?: return

        val editor = sp.edit()
        editor.putBoolean("isnoanimations",b)

        editor.apply()
        isnoanimations_option=b
    }
    fun set_ishints_option(b:Boolean) {
        if(ishints_option==b) return
        val sp=sharedprefs ?: return

        val editor = sp.edit()
        editor.putBoolean("ishints",b)

        editor.apply()
        ishints_option=b
    }
    fun set_istimer_option(b:Boolean) {
        if(istimer_option==b) return
        val sp=sharedprefs ?: return

        val editor = sp.edit()
        editor.putBoolean("istimer",b)

        editor.apply()
        istimer_option=b
    }
    fun set_istips_option(b:Boolean) {
        if(istips_option==b) return
        val sp=sharedprefs ?: return

        val editor = sp.edit()
        editor.putBoolean("istips",b)

        editor.apply()
        istips_option=b
    }
    fun set_israndom_option(b:Boolean) {
        if(israndom_option==b) return
        val sp=sharedprefs ?: return

        val editor = sp.edit()

        editor.putBoolean("israndom",b)
        editor.apply()
        israndom_option=b
    }
    fun set_repeatrate_option(i:Int) {
        if(repeatrate_option==i) return
        val sp=sharedprefs ?: return

        val editor = sp.edit()

        editor.putInt("repeatrate",i)
        editor.apply()
        repeatrate_option=i
    }
    /**
     * Also stores the backup time under autofliptime2, so enable_autofliptime_option can restore
     * it after a restart.
     */
    fun set_autofliptime_option(i:Int) {
        if(autofliptime_option==i) return
        val sp=sharedprefs ?: return


        val editor = sp.edit()

        editor.putInt("autofliptime",i)
        editor.putInt("autofliptime2",backup_autofliptime_option)
        editor.apply()
        autofliptime_option=i
    }
    /**
     * Turning off saves the current time as the backup and sets 0, and turning on restores the
     * backup, using 10 when it is 0. With a time of 7, off stores backup 7 and time 0, and on sets
     * 7 again.
     */
    fun enable_autofliptime_option(b:Boolean) {
        if(b) { // turn ON
            if(autofliptime_option==0) { // turn on from off, retrieve auto timer rate from backup
                if(backup_autofliptime_option==0) backup_autofliptime_option=10 // presume default
                set_autofliptime_option( backup_autofliptime_option)
            }

        } else {
            if(autofliptime_option!=0) { // if already off, skip this
                backup_autofliptime_option = autofliptime_option
                set_autofliptime_option(0)
            }
        }
    }
    fun set_mode_option(i:Int) {
        if(mode_option==i) return
        val sp=sharedprefs ?: return

        val editor = sp.edit()

        editor.putInt("mode",i)
        editor.apply()
        mode_option=i
    }

    fun set_quizindex_option(idx:Int) { // this is the index in the scrolling quizmenu (and not 'uid')
        // Without preferences nothing is stored, and neither the index nor the mode changes.
        val sp=sharedprefs ?: return

        val editor = sp.edit()

        editor.putInt("quizuid",quizes.getquizuidbyindex(idx))
        editor.apply()
        quizindex_option=idx
        if(idx<0) {
            // not a quiz
            set_mode_option(0)
        } else {
            // a review quiz forces the review mode
            if(quizes.list[idx].isreview) {

                set_mode_option(2)
            } else {
                set_mode_option(0)

            }
        }

    }
    /**
     * Stores quizes.getStats under quizprefs; setup reads it back through loadStats.
     */
    private fun save_quizprefs() {
        val sp=sharedprefs ?: return

        val editor = sp.edit()
        editor.putString("quizprefs",quizes.getStats())
        editor.apply()
    }
    /**
     * Only a quiz with no completion becomes skipped, and a finished quiz keeps its status; the
     * preferences are saved either way.
     */
    fun skipquiz(index:Int) {
        if(index<0) return
        val q=quizes.list[index]
        if(q.completion==NONE_COMPLETION_QUIZ) q.completion=SKIPPED_COMPLETION_QUIZ // just LEAVE, does NOT finish
        save_quizprefs()
    }
    /**
     * Keeps the best percentage, so a previous 80 with pct 70 stays 80, and marks the current quiz
     * finished.
     */
    fun finishquiz(pct:Int) {
        if(quizindex_option<0) return
        val q=quizes.list[quizindex_option]
        if(pct>q.highscore) q.highscore=pct
        q.completion=FINISHED_COMPLETION_QUIZ // finished completely
        save_quizprefs()
    }
    /**
     * Counts each distinct card of the sequence once, skipping NONE cards and tables without
     * stats. done1 counts DONE without a level miss, done2 counts DONE with one, and missed1
     * counts any level miss whatever the state. DONE, DONE with a miss, and LEARN1 with a miss
     * give total 3, done1 1, done2 1 and missed1 2.
     */
    fun countsuccess():SuccessStats {
        var len=cardsequence.size
        var memo= mutableMapOf<OneCardRef,Boolean>()
        var total=0
        var done1=0
        var done2=0
        var missed1=0
        for(i in 0 until len) {
            val ref=cardsequence[i]
            if(memo.containsKey(ref)) continue
            memo[ref]=true // the card is already counted
            val ts=fetchtablestats(ref.tid)?:continue
            cf_temp.loadfromint(ts.getcardflags(ref.cid))
            when(cf_temp.state) {
                NONE_STATE_CARDFLAGS ->  continue
                DONE_STATE_CARDFLAGS ->{
                    total++
                    if(cf_temp.ismissed_level) {
                        done2++
                        missed1++
                    } else done1++
                }
                else -> {
                    total++
                    if(cf_temp.ismissed_level) {
                        missed1++
                    }
                }
            }

        }
        return SuccessStats (total,done1,done2,missed1)
    }
    /**
     * Sets the running score fields from the current sequence, and _markcard then increments them
     * as answers arrive.
     */
    fun setscore() {
        val sp=countsuccess()
        total_score=sp.total
        done1_score=sp.done1
        done2_score=sp.done2
        missed1_score=sp.missed1
    }
    fun getscore():SuccessStats = SuccessStats (total_score,done1_score,done2_score,missed1_score)
    var total_score=0
    var done1_score=0
    var done2_score=0
    var missed1_score=0

    /**
     * Shared scratch decoder for card flags; each user loads it, changes it and writes it back
     * through backtoint before the next use.
     */
    val cf_temp=CardFlags(BLANK_CARDFLAGS)
    /**
     * Base push-back distance for a repeated card; -1 turns repeats off, and _markcard then
     * inserts nothing.
     */
    fun getrepoff():Int {
        return when (repeatrate_option) {
            0-> -1
            1-> 3
            2-> 5
            3-> 10
            else-> -1
        }
    }
    /**
     * Copies the flags of tid, cid to the shadow card; nothing happens when the source stats are
     * not loaded yet or the shadow table cannot be loaded.
     */
    fun copytoshadow(tid_dest:Int,cid_dest:Int,tid:Int,cid:Int) {
        val tss=tablestats[tid]?:return
        val ts=fetchtablestats(tid_dest)?:return
        ts.setcardflags(cid_dest,tss.getcardflags(cid))
    }
    // when card is hit push it somewhere in the stack
    fun markcard(oc:OneCard,isdone:Boolean,isstrong:Boolean):Boolean {
        val ret=_markcard(oc.tid,oc.cid,isdone,isstrong)
        copytoshadow(oc.tid_shadow,oc.cid_shadow,oc.tid,oc.cid) // reflect the change in the shadowed table


        return ret
    }
    /**
     * Updates the flags of card tid, cid after an answer and returns true when the entry at the
     * cursor was inserted again further on. isdone with isstrong is a sure hit, isdone alone a
     * weak hit, neither a miss, and isstrong alone deletes the card from the quiz. It returns true
     * without changes when the table has no stats.
     */
    fun _markcard(tid:Int,cid:Int,isdone:Boolean,isstrong:Boolean):Boolean {
        val ts=fetchtablestats(tid)?:return true
        // With repeatrate_option 2, r is 5 and r2 is 10.
        val r=getrepoff()
        val r2=2*r
        var off=when (isdone) {
            true -> {
                if(isstrong) {
                    ts.hitcard(cid,true)
                    cf_temp.loadfromint(ts.getcardflags(cid))
                    // A sure hit makes new cards DONE, counted in done1, and LEARN1 cards DONE,
                    // counted in done2. A LEARN2 card steps to LEARN1 and is pushed r2 plus 0 to
                    // 5.
                    when (cf_temp.state) {
                        NONE_STATE_CARDFLAGS,
                        TODO_STATE_CARDFLAGS-> {
                            cf_temp.state= DONE_STATE_CARDFLAGS
                            done1_score++
                            0 // no push back
                        }

                        LEARN1_STATE_CARDFLAGS
                        -> { cf_temp.state= DONE_STATE_CARDFLAGS
                            done2_score++
                            0 // no push
                        }
                        LEARN2_STATE_CARDFLAGS
                            -> { cf_temp.state= LEARN1_STATE_CARDFLAGS
                            r2 + (0..5).random()
                        }
                        else
                        ->
                            0 // does nothing

                    }

                } else {
                    ts.hitcard(cid,false)
                    cf_temp.loadfromint(ts.getcardflags(cid))

                    // A weak hit moves new cards to LEARN1 at r2 plus up to 10, or to DONE when
                    // repeats are off. DONE falls back to LEARN1, and LEARN1 and LEARN2 go to
                    // LEARN2 at r plus up to 10. With r 5, a new card lands 10 to 20 past
                    // furthest.
                    when (cf_temp.state) {
                        NONE_STATE_CARDFLAGS, TODO_STATE_CARDFLAGS -> {
                            // and now we must set up delay properly. Unless we are off
                            val o = if(r<0) {
                                cf_temp.state= DONE_STATE_CARDFLAGS
                                done2_score++
                                0 // no hit
                            }
                            else {
                                // put it somewhere in the stack
                                cf_temp.state = LEARN1_STATE_CARDFLAGS
                                r2 + (0..10).random()
                            }
                            missed1_score++
                            o
                        }
                        DONE_STATE_CARDFLAGS -> {
                            cf_temp.state = LEARN1_STATE_CARDFLAGS
                            r2 + (0..10).random()
                        }
                        LEARN1_STATE_CARDFLAGS -> {
                            cf_temp.state = LEARN2_STATE_CARDFLAGS
                            r + (0..10).random()
                        }
                        LEARN2_STATE_CARDFLAGS -> {
                            cf_temp.state = LEARN2_STATE_CARDFLAGS
                            r + (0..10).random()
                        }
                        else -> 0
                    }
                }
            }
            false -> { // mark for miss
                if(!isstrong) {
                    ts.hitcard(cid,false)
                    cf_temp.loadfromint(ts.getcardflags(cid))


                    // A miss moves new, DONE and LEARN1 cards to LEARN2 with an offset of r plus 0
                    // to 5. With repeats off, a new card is set to DONE and counted in done2.
                    when (cf_temp.state) {
                        NONE_STATE_CARDFLAGS, TODO_STATE_CARDFLAGS -> {
                            val o = if(r<0) {
                                cf_temp.state= DONE_STATE_CARDFLAGS
                                done2_score++
                                0 // no hit
                            }
                            else {
                                cf_temp.state= LEARN2_STATE_CARDFLAGS
                                (0..5).random() + r
                            }
                            missed1_score++
                            o
                        }
                        DONE_STATE_CARDFLAGS -> {
                            cf_temp.state = LEARN2_STATE_CARDFLAGS
                            r + (0..5).random()
                        }
                        LEARN1_STATE_CARDFLAGS -> {
                            cf_temp.state = LEARN2_STATE_CARDFLAGS
                            r + (0..5).random()
                        }
                        LEARN2_STATE_CARDFLAGS -> {
                            r + (0..5).random()
                        }
                        else -> 0
                    }

                } else {
                    // erase flags completely
                    cf_temp.loadfromint(ts.getcardflags(cid))
                    cf_temp.state= NONE_STATE_CARDFLAGS
                    cf_temp.isdeleted=true // mark as entirely erased from the quiz
                    0 // no push back
                }
            }

        }
        // The flags are written back before any insertion, so the state change persists even when
        // no repeat is added.
        ts.setcardflags(cid,cf_temp.backtoint())
        if((r<=0)||off<=0) return false
        // The entry re-added is the one at the cursor, not one looked up by tid and cid, so the
        // cursor must still be on the answered card.
        val cardref = cardsequence[cursor_cardsequence]
        // The offset counts from furthest and is capped at size: furthest 4, offset 12 and size 10
        // give 16, capped to 10, which appends.
        off+=furthest_cardsequence // relative to the furthest position reached
        // if this is now beyond the sequence, put it at the end
        if(off>cardsequence.size) off =cardsequence.size
        cardsequence.add(off,cardref)
        save_dirty=true // need to save this

        return true


    }

    /**
     * Each reset helper loads the table's stats if needed and does nothing for an unknown table.
     */
    fun levelreset_stack(tid:Int) {
        val ts=fetchtablestats(tid)?:return
        ts.resetlevel()
    }
    fun runreset_stack(tid:Int) {
        val ts=fetchtablestats(tid)?:return
        ts.resetrun()
    }
    fun everreset_stack(tid:Int) {
        val ts=fetchtablestats(tid)?:return
        ts.resetever()


    }
    // need to reset several tables
    val allstacktids= intArrayOf(808,
        2310, 2311, 2312,
        2320, 2321, 2322,
        2330, 2331, 2332,
        2340, 2341, 2342,
        2350, 2351, 2352,
        2360, 2361, 2362,
        2370, 2371, 2372)

    /**
     * Calls everreset_stack for each id in allstacktids; ids without a table are passed over.
     */
    fun allreset_allstacks() {
        for(tid in allstacktids) {
            everreset_stack(tid)
        }
    }
    /**
     * Resets the quiz list data and saves it at once.
     */
    fun reset_quizprefs() {
        quizes.reset()
        save_quizprefs()
    }

    /**
     * Linear search by uid, giving -1 when no quiz has it.
     */
    fun get_quizindex(uid:Int):Int {
        for(i in 0 until quizes.list.size) {
            if(quizes.list[i].uid==uid) return i
        }
        return -1
    }
    /**
     * -1 when tables are not loaded or the id is unknown, so a loop over 1 to highest runs zero
     * times.
     */
    fun get_highestcid(tid:Int):Int {
        val t=tables?:return -1
        val ti=t.fetchtableindex(tid)?:return -1
        return ti.highestcid

    }
    fun ismissed_run(tid:Int,cid:Int):Boolean
    {
        // False for unknown tables and for a cid above highest, so such a cid is never looked up
        // in cardflags.
        val ts=fetchtablestats(tid)?:return false
        if(cid>ts.highest) return false
        cf_temp.loadfromint(ts.cardflags[cid])
        return cf_temp.ismissed_run
    }
    /**
     * Medium in the mask gives hard, otherwise easy gives medium and hard, and anything else gives
     * hard; 3 returns 4, and 1 returns 6.
     */
    fun nexthardestbits(h:Int):Int {
        if((h and MEDIUM_HARDNESS_QUIZ)!=0) return HARD_HARDNESS_QUIZ
        if((h and EASY_HARDNESS_QUIZ)!=0) return MEDIUMHARD_HARDNESS_QUIZ
        return HARD_HARDNESS_QUIZ
    }
    /**
     * Builds the stats of one table from its index in tables, then applies the saved flags under
     * cfs_ plus tid. It returns null and caches nothing when tables or preferences are missing; on
     * success the result is cached, so fetchtablestats loads each table once.
     */
    private fun loadtablestats(tid:Int): TableStats? {
        val t=tables?:return null
        val ti=t.fetchtableindex(tid)?:return null
        val r=TableStats(tid,ti.highestcid)
        r.loadcardindex(ti.cardindex)


        val sp=sharedprefs ?: return null

        val line = sp.getString("cfs_" + tid, "") ?: return null


        r.loadcardstring(line)
        if(line.isEmpty()) {
            if(inactive_map.containsKey(tid)) r.isactive=false
        }
        tablestats[tid] = r
        return r

    }
    private fun fetchtablestats(tid:Int): TableStats? {
        return tablestats[tid]?:loadtablestats(tid)
    }
    // tables listed here start inactive when they have no saved flags
    val inactive_map= listOf<Pair<Int, Boolean>>().toMap()

    /**
     * Affects only tables already loaded in tablestats.
     */
    fun inactivate_tablestats() {
        for((_,v) in tablestats) {
            v.isactive=false
        }
    }
    fun activate_tablestats(tid:Int) {
        val v=fetchtablestats(tid )?:return
        v.isactive=true
    }
    fun reset_tablestats(tid:Int) {
        val v=fetchtablestats(tid )?:return
        v.resetlevel()
    }
    /**
     * Each card with both shadow ids nonzero takes the flags of its shadow card, so progress in
     * the shadow table carries over; markcard copies the other way.
     */
    fun copytoshadows_tablestats(tid:Int) {
        val tb=tables?:return

        val v=fetchtablestats(tid )?:return
        for(i in 1 .. v.highest) {
            val oc=tb.fetchcard(tid, i)?:continue
            if(oc.tid_shadow==0||oc.cid_shadow==0) continue
            val v2=fetchtablestats(oc.tid_shadow)?:continue
            v.setcardflags(i, v2.getcardflags(oc.cid_shadow ))

        }


    }
    data class SuccessStats (val total:Int,val done1:Int,val done2:Int,val missed1:Int)


    public val hardmodestring="Hard mode: all states in each level"
    public val mediummodestring=""


    /**
     * isloaded is set only at the very end, so any early return lets the next call run setup
     * again.
     */
    public fun setup() {
        if(isloaded) return
        // the current Quiz structure, baked in
        val q=quizes

        // Quizzes are added in menu order, and quizindex_option and set_quizindex_option index
        // into this order.
        q.add(Quiz(10, 10, 4, 0, 0, "1.", "Level 1", "germany_icon","germany", "2320", "State locations", "Given a state, find it on the map","State locations", ""))
        q.add(Quiz(11, 11, 1, 0, 0, "1.", "Level 1", "germany_icon","germany", "2321", "State locations, part 1", "Given a state, find it on the map","State locations, part 1", ""))
        q.add(Quiz(12, 12, 1, 0, 0, "2.", "Level 2", "germany_icon","germany", "2322", "State locations, part 2", "Given a state, find it on the map","State locations, part 2", ""))

        q.add(Quiz(20, 20, 4, 0, 0, "2.", "Level 2", "deu_isgo","deu_sgo", "2310", "States by shape", "Given a shape, select the name","States by shape", ""))
        q.add(Quiz(21, 21, 1, 0, 0, "3.", "Level 3", "deu_isgo","deu_sgo", "2311", "States by shape, part 1", "Given a shape, select the name","States by shape, part 1", ""))
        q.add(Quiz(22, 22, 1, 0, 0, "4.", "Level 4", "deu_isgo","deu_sgo", "2312", "States by shape, part 2", "Given a shape, select the name","States by shape, part 2", ""))

        q.add(Quiz(30, 30, 4, 0, 0, "3.", "Level 3", "germany_stars_icon","germany_stars", "2330", "Capitals by state", "Given a region, select the capital","Capital by state", ""))
        q.add(Quiz(31, 31, 1, 0, 0, "5.", "Level 5", "germany_stars_icon","germany_stars", "2331", "Capitals by state, part 1", "Given a region, select the capital","Capital by state, part 1", ""))
        q.add(Quiz(32, 32, 1, 0, 0, "6.", "Level 6", "germany_stars_icon","germany_stars", "2332", "Capitals by state, part 2", "Given a region, select the capital","Capital by state, part 2", ""))
        q.add(Quiz(40, 40, 4, 0, 0, "4.", "Level 4", "germany_stars_icon", "germany_stars", "2370", "States by capitals", "Given a capital, select the region","State by capital", ""))
        q.add(Quiz(41, 41, 1, 0, 0, "7.", "Level 7", "germany_stars_icon", "germany_stars", "2371", "States by capitals, part 1", "Given a capital, select the region","State by capital, part 1", ""))
        q.add(Quiz(42, 42, 1, 0, 0, "8.", "Level 8", "germany_stars_icon", "germany_stars", "2372", "States by capitals, part 2", "Given a capital, select the region","State by capital, part 2", ""))
        q.add(Quiz(50, 50, 4, 0, 0, "5.", "Level 5", "deu_iflag","deu_flag", "2340", "Flags by state", "Given a region, select its flag","Flag by state", ""))
        q.add(Quiz(51, 51, 1, 0, 0, "9.", "Level 9", "deu_iflag","deu_flag", "2341", "Flags by state, part 1", "Given a region, select its flag","Flag by state, part 1", ""))
        q.add(Quiz(52, 52, 1, 0, 0, "10.", "Level 10", "deu_iflag","deu_flag", "2342", "Flags by state, part 2", "Given a region, select its flag","Flag by state, part 2", ""))
        q.add(Quiz(60, 60, 4, 0, 0, "6.", "Level 6", "deu_iflag", "deu_flag", "2350", "States by flag", "Given a flag, select its region","State by flag", ""))
        q.add(Quiz(61, 61, 1, 0, 0, "11.", "Level 11", "deu_iflag", "deu_flag", "2351", "States by flag, part 1", "Given a flag, select its region","State by flag, part 1", ""))
        q.add(Quiz(62, 62, 1, 0, 0, "12.", "Level 12", "deu_iflag", "deu_flag", "2352", "States by flag, part 2", "Given a flag, select its region","State by flag, part 2", ""))
        q.add(Quiz(70, 70, 4, 0, 0, "7.", "Level 7", "germany_stars_icon","germany_stars", "2360", "Locations of state capitals", "Locate capitals on a map","Locations of capitals",""))
        q.add(Quiz(71, 71, 1, 0, 0, "13.", "Level 13", "germany_stars_icon","germany_stars", "2361", "Locations of state capitals, part 1", "Locate capitals on a map","Locations of capitals, part 1",""))
        q.add(Quiz(72, 72, 1, 0, 0, "14.", "Level 14", "germany_stars_icon","germany_stars", "2362", "Locations of state capitals, part 2", "Locate capitals on a map","Locations of capitals, part 2",""))

        q.add(Quiz(80, 80, 1, 2, 0, "15.", "Level 15", "germany_icon","germany", "2321,2322,2311,2312,2331,2332,2371,2372,2341,2342,2351,2352,2361,2362", "Review missed questions in levels 1 to 14", "Review any missed questions in Germany","Review missed questions in levels 1 to 14", ""))
        q.add(Quiz(81, 81, 4, 2, 0, "8.", "Level 8", "germany_icon","germany", "2320,2310,2330,2370,2340,2350,2360", "Review missed questions in levels 1 to 7", "Review any missed questions in Germany", "Review missed questions in levels 1 to 7",""))
        q.add(Quiz(90, 90, 1, 0, 0, "16.", "Level 16", "germany_icon","germany", "2321,2322,2311,2312,2331,2332,2371,2372,2341,2342,2351,2352,2361,2362", "All questions from levels 1 to 14", "Locations, capitals and flags of Germany","All questions, randomized", ""))
        q.add(Quiz(91, 91, 4, 0, 0, "9.", "Level 9", "germany_icon","germany", "2320,2310,2330,2370,2340,2350,2360", "All questions from levels 1 to 7", "Locations, capitals and flags of Germany", "All questions, randomized", ""))

        // Without a context or preferences, setup stops after the quiz list and leaves tables
        // null.
        sharedprefs = context?.getSharedPreferences(defshared, Context.MODE_PRIVATE)

        sharedprefs ?: return
        // the tables are read lazily from the raw resource
        tables = Tables { context?.resources?.openRawResource(R.raw.tables) }
        tables?.loadfromfile()
        q.loadStats(sharedprefs?.getString("quizprefs",""))
        isfirst=sharedprefs?.getBoolean("isfirst",true)?:true
        val quizuid=sharedprefs?.getInt("quizuid",-1)?:-1
        // The saved uid is turned back into a list index through getquizindexbyuid.
        quizindex_option=q.getquizindexbyuid(quizuid)
        cursor_cardsequence=sharedprefs?.getInt("cursor",0)?:0
        furthest_cardsequence=sharedprefs?.getInt("furthest",0)?:0
        // Cursor and furthest are read before this call because load_sequence lowers them while
        // dropping invalid pairs.
        load_sequence(sharedprefs?.getString("sequence", "")?:return) // but it needs table info
        mode_option = sharedprefs?.getInt("mode", mode_option)?:return


        hardnessmode_option = sharedprefs?.getInt("hardnessmode", hardnessmode_option)?:return

        isnoanimations_option=sharedprefs?.getBoolean("isnoanimations",isnoanimations_option)?:return
        ishints_option=sharedprefs?.getBoolean("ishints",ishints_option)?:return
        istimer_option=sharedprefs?.getBoolean("istimer",istimer_option)?:return
        istips_option=sharedprefs?.getBoolean("istips",istips_option)?:return
        israndom_option=sharedprefs?.getBoolean("israndom",israndom_option)?:return
        repeatrate_option=sharedprefs?.getInt("repeatrate",repeatrate_option)?:return


        autofliptime_option=sharedprefs?.getInt("autofliptime",autofliptime_option)?:return

        backup_autofliptime_option=sharedprefs?.getInt("autofliptime2",backup_autofliptime_option)?:return
        save_dirty=false // everything is in sync now

        isloaded = true

    }

}
