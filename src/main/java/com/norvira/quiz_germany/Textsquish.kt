package com.norvira.quiz_germany

/**
 * Packs ints into a string, as decimal text separated by commas, and reads them back in the same
 * order.
 */
class Textsquish {
    private val sb = StringBuilder()

    fun reset() {
        sb.setLength(0)
    }

    fun add(i: Int) {
        // The comma goes only between values: adding 1, 2 and 3 gives "1,2,3".
        if (sb.isNotEmpty()) sb.append(',')
        sb.append(i)
    }

    fun getstring(): String = sb.toString()

    /**
     * An empty string splits into one empty field, and toInt throws on it.
     */
    fun getiterator(s: String): Iterator<Int> = s.split(',').map { it.toInt() }.iterator()
}
