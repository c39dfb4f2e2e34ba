package com.norvira.quiz_germany

/**
 * Quiz completion flags are bit values: bonus 1, review 2, nonrandom 4.
 */
const val ISNONRANDOMFLAG_QUIZ : Int = 4     //under Completion
const val HARD_HARDNESS_QUIZ : Int  = 4       //under Hardness
const val MEDIUMHARD_HARDNESS_QUIZ : Int  = 6 //under Hardness
const val EASYMEDIUM_HARDNESS_QUIZ : Int = 3   //under Hardness
/**
 * Hardness levels are bits that combine: 3 is easy|medium, 6 is medium|hard, 7 is all three.
 */
const val ALL_HARDNESS_QUIZ : Int = 7          //under Hardness
const val ISBONUSFLAG_QUIZ : Int = 1        //under Completion
const val ISREVIEWFLAG_QUIZ : Int = 2        //under Completion
const val MEDIUM_HARDNESS_QUIZ : Int = 2      //under Hardness
const val EASY_HARDNESS_QUIZ : Int = 1  //under Hardness

const val NONE_COMPLETION_QUIZ : Int = 0
const val FINISHED_COMPLETION_QUIZ : Int = 1
const val SKIPPED_COMPLETION_QUIZ : Int = 2

//Card Cardflags
const val ISDONEEVER_BIT_CARDFLAGS : Int = 0b00010000
/**
 * Bits 3 to 7 are separate card flags above the three-bit state field.
 */
const val ISMISSEDEVER_BIT_CARDFLAGS : Int = 0b00100000
const val ISMISSEDRUN_BIT_CARDFLAGS : Int = 0b01000000
const val ISDELETED_BIT_CARDFLAGS : Int = 0b00001000

const val ISMISSEDLEVEL_BIT_CARDFLAGS : Int = 0b10000000

/**
 * The low three bits hold one state value from 0 to 4, read as flags and BITMASK_STATE.
 */
const val BITMASK_STATE_CARDFLAGS : Int = 0b00000111
const val TODO_STATE_CARDFLAGS: Int = 2
const val LEARN1_STATE_CARDFLAGS : Int = 3
const val LEARN2_STATE_CARDFLAGS : Int = 4
const val DONE_STATE_CARDFLAGS : Int = 1
const val NONE_STATE_CARDFLAGS : Int = 0
const val NOTDEFINED_BIT_CARDFLAGS : Int = 0x100
const val BLANK_CARDFLAGS : Int = 0
