/*
 * Reads one named entry from a zip stream into a VarBuff and records the entry name after the
 * read.
 */
package com.norvira.quiz_germany

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

class OneTableData() {

    var filename = ""
    var varbuff = VarBuff(4096)

    /**
     * Returns true only when the supplier gives no stream. Otherwise it scans entries until one
     * matches fn, passes that entry and header to varbuff.slurpstream, and returns false even if
     * nothing matched.
     */
    fun loadfromfile(getzipfile : () -> InputStream?, fn:String, header:Int) : Boolean {

        // Cleared first so filename stays empty when no stream is available.
        filename = ""
        val inputstream = getzipfile() ?: return true
        val bufferedinputstream = BufferedInputStream(inputstream)
        val zipinputstream = ZipInputStream(bufferedinputstream)
        ziploop@ while (true) {
            val zipentry = zipinputstream.nextEntry ?: break@ziploop
            if (zipentry.name == fn) {
                varbuff.slurpstream(zipinputstream, header)
                break@ziploop
            }
        }
        zipinputstream.close()
        filename = fn
        return false
    }
}
