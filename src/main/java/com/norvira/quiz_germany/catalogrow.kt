/*
 * Holds one row as an immutable data class with value equality.
 */
package com.norvira.quiz_germany

data class catalogrow(
    val abcd: Int,
    val one: String,
    val two: String,
    val sorter: String?,
    val tid: Int,
    val cid: Int,
)
