/*
 * Mutable length and offset pair with data-class value equality and copy.
 */
package com.norvira.quiz_germany

data class OneCardHeader(var length:Int, var offset:Int)
