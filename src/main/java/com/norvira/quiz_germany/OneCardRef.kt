/*
 * Names a card by tid and cid. toString gives "tid.cid", and the hash shifts tid left 16 bits,
 * then ORs in cid.
 */
package com.norvira.quiz_germany

class OneCardRef(val tid:Int, val cid:Int) {
    override fun toString(): String {
        return "$tid.$cid"
    }
    override fun hashCode(): Int {
        return (tid shl 16) or cid
    }
}
