/*
 * Holds a table's card index with its highest card id and size, plus a debug dump.
 */
package com.norvira.quiz_germany

class OneTableIndex () {
    var filename = ""
    var highestcid = 0
    var cardindex : Array<OneCardHeader> = emptyArray()
    var indexsize = 0

    fun print() {
        println("OneTableIndex")
        println("\tfilename: $filename")
        println("\thighestcid: $highestcid")
        println("\tindexsize: $indexsize")
        // Index 0 is skipped, so cardindex needs at least highestcid + 1 entries. Lengths print
        // sixteen per line.
        for (i in 1..highestcid) {
            print("$i:${cardindex[i].length} ")
            if (i % 16 == 0) {
                print("\n")
            }
        }
        print("\n")
    }
}
