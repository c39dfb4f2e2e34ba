/*
 * Draws each index from 0 until osize once, in random order, by moving the last live entry into
 * the drawn slot.
 */
package com.norvira.quiz_germany

class IntPool(val osize : Int) {
  var size: Int = 0
  val pool: IntArray
  init {
    size = osize
    pool= IntArray(osize)
    for(i in 0 until osize)pool[i]=i
  }
  fun pull(idx: Int){ pool[idx] = pool[--size] }
  fun random(): Int {
    val idx = (0 until size).random()
    val ret = pool[idx]
    pull(idx)
    return ret
  }
}
