/*
 * Holds one quiz's settings, its task ids parsed from a comma-separated string, and its mutable
 * completion and highscore. The constructor fills tidlist and derives three flags from bit tests;
 * getStats and loadStats write and read the two mutable values as "completion,highscore".
 */
package com.norvira.quiz_germany

class Quiz(
    val uid     : Int,                  // unique id
    val levelid : Int,
    val hardness: Int,
    val flags   : Int,                  // bit 0 clear = level, bit 1 = review, bit 2 = non-random
    val unused0 : Int,
    private val prefix_levels : String,
    private val levelstr : String,
    private val iconname : String,         // name of icon to display
    private val imagename: String,       // name of image to display
    tids: String,  //   task-ids, comma separated
    private val maintitle : String,
    private val instructions: String,
    private val levelstitle:String,
    private val upsell : String) {

    val tidlist: MutableList<Int> = ArrayList<Int>()

    var completion : Int = 0
    var highscore: Int = 0

    val islevel :Boolean
    val isreview : Boolean
    val isnonrandom :Boolean

    init {
        // Each comma-separated piece must be an integer, so "4,7" gives [4, 7], while an empty
        // tids string or "4,,7" throws NumberFormatException.
        for (s in tids.split(',')) {
            tidlist.add(s.toInt())
        }
        // islevel is true only when the bonus bit is clear; the other two need their bit set.
        islevel = (flags and ISBONUSFLAG_QUIZ) == 0
        isreview = (flags and ISREVIEWFLAG_QUIZ) != 0
        isnonrandom = (flags and ISNONRANDOMFLAG_QUIZ) != 0
    }

    fun getPrefix_levels(): String {
        return prefix_levels
    }

    fun getLevelstr(): String {
        return levelstr
    }

    fun getIconname(): String {
        return iconname
    }

    fun getImagename(): String {
        return imagename
    }

    fun getMaintitle(): String {
        return maintitle
    }

    fun getInstructions(): String {
        return instructions
    }

    fun getLevelstitle(): String {
        return levelstitle
    }

    fun getUpsell(): String {
        return upsell
    }

    fun reset() {
        completion = NONE_COMPLETION_QUIZ
        highscore = 0
    }

    // for saving the Quiz

    fun getStats() : String {
        val sl = mutableListOf<String>()
        sl.add(completion.toString())
         sl.add(highscore.toString())
        return sl.joinToString(",")
    }

    fun loadStats(s : String) {
        val sl = s.split(",")
        // Input without exactly two fields is ignored and the current values stay; non-numeric
        // fields still throw.
        if (sl.size != 2) return
        completion = sl[0].toInt()
        highscore = sl[1].toInt()
    }
}
