/*
 * Decodes an integer of card flags into a state value and six boolean fields, lets callers change
 * those fields, and packs them back into an integer with backtoint. The constructor and
 * loadfromint decode in the same way. The three reset methods clear progress over widening scopes:
 * level, run and ever.
 */
package com.norvira.quiz_germany

/**
 * flags keeps the value passed to the constructor, and neither loadfromint nor the setters change
 * it. Read the current value with backtoint.
 */
class CardFlags(val flags: Int) : Any() {
    var state: Int
    var isdeleted: Boolean
    var isdone_ever: Boolean
    var ismissed_ever: Boolean
    var ismissed_run: Boolean
    var ismissed_level: Boolean
    var isnotdefined: Boolean

    init {
        state = flags and BITMASK_STATE_CARDFLAGS
        isdeleted = flags and ISDELETED_BIT_CARDFLAGS != 0
        isdone_ever = flags and ISDONEEVER_BIT_CARDFLAGS != 0
        ismissed_ever = flags and ISMISSEDEVER_BIT_CARDFLAGS != 0
        ismissed_run = flags and ISMISSEDRUN_BIT_CARDFLAGS != 0
        ismissed_level = flags and ISMISSEDLEVEL_BIT_CARDFLAGS != 0
        isnotdefined = flags and NOTDEFINED_BIT_CARDFLAGS != 0
    }

    fun loadfromint(newflags: Int) {
        state = newflags and BITMASK_STATE_CARDFLAGS
        isdeleted = newflags and ISDELETED_BIT_CARDFLAGS != 0
        isdone_ever = newflags and ISDONEEVER_BIT_CARDFLAGS != 0
        ismissed_ever = newflags and ISMISSEDEVER_BIT_CARDFLAGS != 0
        ismissed_run = newflags and ISMISSEDRUN_BIT_CARDFLAGS != 0
        ismissed_level = newflags and ISMISSEDLEVEL_BIT_CARDFLAGS != 0
        isnotdefined = newflags and NOTDEFINED_BIT_CARDFLAGS != 0
    }

    /**
     * Rebuilds the integer from state and the boolean fields, so any input bits outside
     * BITMASK_STATE_CARDFLAGS and the six flag bits are dropped.
     */
    fun backtoint(): Int {
        var f = state
        if (isdeleted) f = f or ISDELETED_BIT_CARDFLAGS
        if (isdone_ever) f = f or ISDONEEVER_BIT_CARDFLAGS
        if (ismissed_ever) f = f or ISMISSEDEVER_BIT_CARDFLAGS
        if (ismissed_run) f = f or ISMISSEDRUN_BIT_CARDFLAGS
        if (ismissed_level) f = f or ISMISSEDLEVEL_BIT_CARDFLAGS
        if (isnotdefined) f = f or NOTDEFINED_BIT_CARDFLAGS
        return f
    }

    fun resetlevel() {
        if (state == NONE_STATE_CARDFLAGS) return
        state = TODO_STATE_CARDFLAGS
        ismissed_level = false
    }

    /**
     * Works like resetlevel but also clears ismissed_run.
     */
    fun resetrun() {
        if (state == NONE_STATE_CARDFLAGS) return
        state = TODO_STATE_CARDFLAGS
        ismissed_level = false
        ismissed_run = false
    }

    fun resetever() {
        if (isnotdefined) return
        loadfromint(TODO_STATE_CARDFLAGS)
    }

    override fun toString(): String {
        return "{state:$state,isdeleted:$isdeleted,isdone_ever:$isdone_ever,ismissed_ever:$ismissed_ever,ismissed_run:$ismissed_run,ismissed_level:$ismissed_level}"
    }
}
