package com.norvira.quiz_germany

//Keeps the icons seen for each text, to detect duplicate text+icon pairs.

class uniquetexticon {
    val map : MutableMap<String, MutableList<String>> = mutableMapOf()

    //Returns true if this text+icon pair was seen before, otherwise records it.
    fun isdupe(text:String, icon:String) : Boolean {
        // Lookups are exact, so text differing only in case counts as new.
        val old_icons:MutableList<String>?=map.get(text)
        if (old_icons!=null){
            // The icon list is scanned linearly, which suits few icons per text.
            if (old_icons.contains(icon)) return true
            else old_icons.add(icon)
        } else {
            map.put(text, mutableListOf(icon))
        }
        return false
    }
}
