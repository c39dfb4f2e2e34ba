package com.norvira.quiz_germany

/**
 * Per-table flags of each card, one Int per card id; index 0 is never used, so the array has
 * highest + 1 slots.
 */
class TableStats(
	val tid: Int, 
	val highest: Int) {

	var isactive: Boolean
	var isdirty = false
	var cardflags: IntArray
	/**
	 * One scratch CardFlags shared by all methods, so none of them may run at the same time.
	 */
	val cf_temp: CardFlags

	init {
		isactive = false
		cardflags = IntArray(highest + 1){ 0 }
		cf_temp = CardFlags(BLANK_CARDFLAGS)
	}

	fun resetlevel() {
		// 	resets the level flags of all cards to false
		for (n in 1..highest) {
			cf_temp.loadfromint(cardflags[n])
			cf_temp.resetlevel()
			cardflags[n] = cf_temp.backtoint() 
		}
		isdirty = true
	}

	fun resetrun() {
		// 	resets the run flags of all cards to false
		for (n in 1..highest) {
			cf_temp.loadfromint(cardflags[n])
			cf_temp.resetrun()
			cardflags[n] = cf_temp.backtoint() 
		}
		isdirty = true
	}

	fun resetever() {
		// 	resets the ever flags of all cards to false
		for (n in 1..highest) {
			cf_temp.loadfromint(cardflags[n])
			cf_temp.resetever()
			cardflags[n] = cf_temp.backtoint() 
		}
		isdirty = true
	}

	/**
	 * Moves every card in state 3 or 4 back to state 2, and marks the table dirty only when a card
	 * changed.
	 */
	fun flattenstatus() {
		var isdirty_loc = false
		for (n in 1..highest) {
			cf_temp.loadfromint(cardflags[n])
			val st = cf_temp.state
			if ((st==LEARN1_STATE_CARDFLAGS || st==LEARN2_STATE_CARDFLAGS)) {
				cf_temp.state = TODO_STATE_CARDFLAGS
				cardflags[n] = cf_temp.backtoint() 
				isdirty_loc = true
			}
		}
		if (isdirty_loc) {
			isdirty = true
		}
	}

	fun reset() {
		// clears the deleted, done and missed flags of all cards
		// and sets every card with a state to state 2
		isactive = true
		for (n in 1..highest) {
			cf_temp.loadfromint(cardflags[n])
			cf_temp.isdeleted = false
			cf_temp.isdone_ever = false
			cf_temp.ismissed_ever = false
			cf_temp.ismissed_run = false
			cf_temp.ismissed_level = false
			if (cf_temp.state != NONE_STATE_CARDFLAGS) {
				cf_temp.state = TODO_STATE_CARDFLAGS
			}				
			cardflags[n] = cf_temp.backtoint() 
		}
		isdirty = true
	}

	/**
	 * Cards with zero length get only the 0x100 flag, so their state is 0; every other card keeps
	 * its other flags and gets state 2.
	 */
	fun loadcardindex(ci: Array<OneCardHeader>) {
		for (n in 1..highest) {
			if (ci[n].length == 0) {
				// mark the card as not defined
				cardflags[n] = NOTDEFINED_BIT_CARDFLAGS
			}
			else {
				cardflags[n] = cardflags[n] and NOTDEFINED_BIT_CARDFLAGS.inv()   // unmark as not defined
				cf_temp.loadfromint(cardflags[n])
				cf_temp.state = TODO_STATE_CARDFLAGS
				cardflags[n] = cf_temp.backtoint() // mark as active
			}
		}
	}
	
	/**
	 * Layout: one 'Y'/'n' byte, then two base64 characters per card, low 6 bits first. "Yab" holds
	 * isactive and card 1.
	 */
	fun loadcardstring(st: String) {
		// read the table card flag string
		// and save it in the stats table
		var n_off = 0
		var lst = st.length

		if (n_off < st.length) {
			if (st[n_off] == 'Y') {
				isactive = true	
			}
			else {
				isactive = false
			}
			n_off++  // skip the isactive byte
			lst--
		}

		// Two characters per card, so 9 characters after the flag byte give 4 cards, and the odd
		// one is dropped.
		lst = lst shr 1 		// init length 
		if (lst > highest) { 	// should not happen but anyway ...
			lst = highest
		}
		// load the base64-string in characters (8 bits) and convert
		// it to 12 bit integer data
		for (n in 1..lst) {
			// Stored flags are taken only for cards whose current state is not 0, so loadcardindex
			// must run before this.
			cf_temp.loadfromint(cardflags[n])
			if (cf_temp.state!=NONE_STATE_CARDFLAGS) {
				cf_temp.loadfromint(chartoint_base64(st[n_off++]) or (chartoint_base64(st[n_off++]) shl 6))
				cardflags[n] = cf_temp.backtoint() 
			}
			else {
				// Skips both characters of this card, so the next card's pair stays aligned.
				n_off++
				n_off++
			}
		}								
	}

	/**
	 * Output length is always 2 * highest + 1; no slot keeps the '?' filler, and index 0 of the
	 * flags is not written.
	 */
	fun fetchcardstring(): String {
		// create data as 12 bit integers base64 encoded in 8 bits per character
		// so we have 2 characters per cardflag + 1 char for the isactive byte
		val cs = CharArray(((2 * highest) + 1)) { '?' } // fill with dummy `?`
		if (isactive) {
			cs[0] = 'Y'
		} 
		else {
			cs[0] = 'n'
		}
		var d: Int
		var o = 1
		for (cardid in 1..highest) {
			d = cardflags[cardid]
			cs[o++] = inttochar_base64(d and 0x3f)
			// Only the low 12 bits survive: one base64 char per 6 bits.
			cs[o++] = inttochar_base64(d shr 6)
		}
		return String(cs)
	}

	/**
	 * A cid above highest gives 0, but a negative cid throws.
	 */
	fun getcardflags(cid: Int): Int {
		if (cid > highest) {
			return 0
		}
		return cardflags[cid]
	}

	fun setcardflags(cid: Int, cf: Int) {
		if (cid > highest) {
			return
		}
		// A card whose low three bits are all 0 is left unchanged and the table is not marked
		// dirty.
		if ((cardflags[cid] and BITMASK_STATE_CARDFLAGS) == NONE_STATE_CARDFLAGS) {
			return // we do not set anything in case the card is marked as deleted
		}
		cardflags[cid] = cf
		isdirty = true
	}

	fun hitcard(cid: Int, isgotit: Boolean) {
		if (cid > highest) {
			return 
		}
		cf_temp.loadfromint(cardflags[cid])
		isdirty = true
		if (isgotit) {
			cf_temp.isdone_ever = true
		}
		else {
			cf_temp.ismissed_level = true
            cf_temp.ismissed_run = true
            cf_temp.ismissed_ever = true
		}
		cardflags[cid] = cf_temp.backtoint()
	}

}
