/*
 * Immutable table record of id, file name and title, with a console dump.
 */
package com.norvira.quiz_germany

data class OneTable (val id:Int, val filename:String, val title:String)  {
    fun print() {
        println("OneTable id:$id, filename:$filename, title:$title")
    }
}
