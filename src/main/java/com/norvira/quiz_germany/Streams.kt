package com.norvira.quiz_germany

import java.io.InputStream

// BORDERS_FLAG_CARD: 	if set, we show the borders of this country
// SHOWHINTS_FLAG_CARD:  some hints for this card
const val BORDERS_FLAG_CARD = 0x0001
const val SHOWHINTS_FLAG_CARD = 0x0001

/**
 * Returns -1 when skip reports a negative count; a stream that keeps skipping 0 bytes loops
 * forever.
 */
fun InputStream.skipn(length_in: Long): Long {
    var length: Long = length_in
    // skip may skip fewer bytes than asked, so the loop repeats until the whole count is gone.
    while (length != 0L) {
        val skipped: Long = this.skip(length)
        if (skipped < 0L) {
            return -1L
        }
        length -= skipped
    }
    // On success this gives back the count asked for, not a sum of what skip reported.
    return length_in
}

/**
 * Reads until length bytes are in or the stream ends, since a single read may return fewer bytes
 * than asked for; returns how many were read.
 */
fun InputStream.readn(buff: ByteArray, length: Int): Int {
	var len = 0
	while (len < length) {
		// Each read fills buff from len on, so bytes already read stay in place.
		val nb = this.read(buff, len, length - len)
		// read gives -1 at the end of the stream. The result is then below length, which callers
		// compare against.
		if (nb < 0) break
		len += nb
	}
	return len
}

/**
 * Gives null when the stream ends before length bytes.
 */
fun slurpstream2(i: InputStream, offset: Long, length: Int) : String? {
	val obff = ByteArray(length)
	i.skipn(offset)   // drop this number of input characters
	val len = i.readn(obff, length)
	if (len != length) {
		return null
	}
	// Exactly length bytes are decoded, so a multi-byte UTF-8 character cut at the end becomes a
	// replacement character.
	return String(obff, Charsets.UTF_8)
}

fun slurpstream(i: InputStream) : String {
	// reads the complete data in `i` and converts it 
	// to a string
	val obff = i.readBytes()
	return String(obff, Charsets.UTF_8)
}

/**
 * Reads four hex characters; a stream that ends first gives 0, and invalid hex throws.
 */
fun u16fromhexstream(i: InputStream): Int {
	val obff = ByteArray(4)
	val len = i.readn(obff, 4)
	if (len != 4) {
		return 0
	}
	// For example "00ff" gives 255.
	return String(obff, Charsets.UTF_8).toInt(16)
}


/**
 * Same as u16fromhexstream with eight characters, so values above 0x7FFFFFFF throw.
 */
fun s32fromhexstream(i: InputStream): Int {
	val obff = ByteArray(8)
	var len = i.readn(obff, 8)
	if (len != 8) {
		return 0
	}
	return String(obff, Charsets.UTF_8).toInt(16)
}
