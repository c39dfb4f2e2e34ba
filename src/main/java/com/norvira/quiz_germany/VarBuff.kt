/*
 * Reads the rest of a stream into a growable byte array, where buff holds the data and length
 * counts the valid bytes, which is usually fewer than buff.size.
 */
package com.norvira.quiz_germany

import java.io.InputStream

class VarBuff(var maxlength: Int = 0) {
    var buff = ByteArray(maxlength)
    var length = 0

    fun slurpstream(input: InputStream, offset: Int) {
        input.skipn(offset.toLong())
        length = 0
        while (true) {
            // Grow the buffer in 4096-byte steps when it is full.
            if (length == maxlength) {
                maxlength = maxlength + 4096
                val newbuff = ByteArray(maxlength)
                buff.copyInto(newbuff)
                buff = newbuff
            }
            // Reads into the free tail; a read of zero or -1 ends the loop. With maxlength 0, the
            // first pass grows the buffer to 4096 before it reads.
            val nb = input.read(buff, length, maxlength - length)
            if (nb <= 0) break
            length += nb
        }
    }
}
