package com.norvira.quiz_germany

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Each load opens a new stream from getzipfile and scans the zip entries from the start.
 */
class Tables(val getzipfile: () -> InputStream?) {
	var tablelist: MutableList<OneTable> = mutableListOf()  
	var lasttableindex = OneTableIndex()
	var tabledatamap = mutableMapOf<Int,OneTableData>()   // this caches the table data

	/**
	 * Returns true when there is no stream or index.txt cannot be read; the last line, after the
	 * final newline, is dropped.
	 */
	fun loadfromfile(): Boolean {
		// return `true` in case of error
		// return `false` in case loading was ok
		val zipfile = getzipfile() ?: return true
		// read content of `*.zip`
		val zipiterator = ZipInputStream(BufferedInputStream(zipfile))
		// loop over zip file entries to find the index-file
		var zipentry: ZipEntry?
		while (true) {
			zipentry = zipiterator.getNextEntry()
			if (zipentry === null) break
			if (zipentry.name == "index.txt") {
				val tempstr = slurpstream(zipiterator)
				zipiterator.close()
				if (tempstr === null) return true
				for (line in tempstr.split("\n").dropLast(1)) {
					val fields = line.split("\t")
					// Each line is id, title and file name, split by tabs; a short line or a
					// non-numeric id throws.
					tablelist.add(OneTable(fields[0].toInt(), fields[1], fields[2]))
				}
				return false
			}
		}
		zipiterator.close()
		return false
	}

	fun printindex() {
		for (i in tablelist) {
			println(i.title)
		}
	}

	fun fetchtable(tid: Int): OneTable? {
		for (p in tablelist) {
			if (p.id == tid) {
				return p
			}
		}
		return null
	}

	fun loadtableindex(filename: String) : Boolean {
		// note: loads the table index into `lasttableindex`
		//       returns true in case of an error
		//        
		lasttableindex.filename = ""
		// read content of `*.zip`
		val zipfile = getzipfile() ?: return true
		// Returns false even when no entry matches filename, so lasttableindex is left with an
		// empty filename.
		val zipiterator = ZipInputStream(BufferedInputStream(zipfile))
		var zipentry: ZipEntry?
		while (true) {
			zipentry = zipiterator.getNextEntry()
			if (zipentry === null) break
			if (zipentry.name == filename) {
				var l: Int
				// read the header data in the index file:
				// 1st:	header size (hexbuff 8 characters)
				// 2nd:	highest card id (hexbuff 8 characters)
				// then per card: card length (hexbuff 4 characters)
				s32fromhexstream(zipiterator)   // header size, not used
				val highestcid = s32fromhexstream(zipiterator) 
				// initialize the index as an array 
				if (lasttableindex.cardindex.size <= highestcid) {
					val new = Array(highestcid+1000){i -> OneCardHeader(0, 0)}
					lasttableindex.cardindex.copyInto(new)
					lasttableindex.cardindex = new
				}

				var offset: Int = 0
				// Offsets add up card lengths, so cards lie one after another. Lengths 5, 3 give
				// offsets 0, 5.
				for (cardid in 1..highestcid) {
					l = u16fromhexstream(zipiterator)
					lasttableindex.cardindex[cardid].offset = offset
					lasttableindex.cardindex[cardid].length = l
					offset += l
				}
				// 16 header hex chars plus 4 per card: 10 cards give 56.
				lasttableindex.indexsize = highestcid*4 + 16
				lasttableindex.highestcid = highestcid
				lasttableindex.filename = filename
				zipiterator.close()
				return false
			}
		}	
		zipiterator.close()
		return false
	}

	fun loadstring(filename: String, offset: Long, length: Int): String? {
		val zipfile = getzipfile() ?: return null
		// read content of `*.zip`
		val zipiterator = ZipInputStream(BufferedInputStream(zipfile))
		var zipentry: ZipEntry?
		while (true) {
			zipentry = zipiterator.getNextEntry()
			if (zipentry === null) break
			if (zipentry.name == filename) {
				return slurpstream2(zipiterator, offset, length).also { zipiterator.close() }
			}
		}	
		zipiterator.close()
		return null
	}

	/**
	 * The whole table data is loaded once per tid and cached; later calls only slice it.
	 */
	fun fetchstring(tid: Int, filename: String, indexsize: Int, offset: Int, length: Int): String? {
		var td : OneTableData?
		td = tabledatamap[tid]
		if (td == null) {
			td = OneTableData()
			if (td.loadfromfile(getzipfile, filename, indexsize)) {
				return null
			}
			// save it
			tabledatamap.put(tid, td)
		}
		// offset and length are byte positions, so a slice cutting a UTF-8 sequence produces
		// replacement characters.
		return String(
			td.varbuff.buff.sliceArray(offset..offset+length-1),
			Charsets.UTF_8
		)
	}

	fun fetchtableindex(filename: String): OneTableIndex? {
		// Only one index is cached; asking for another file replaces it.
		if (lasttableindex.filename == filename) {
			return lasttableindex
		}
		if (loadtableindex(filename)) {
			return null
		}
		return lasttableindex
	}

	fun fetchtableindex(tid: Int): OneTableIndex? {
		val t = fetchtable(tid) ?: return null
		return fetchtableindex(t.filename)
	}

	fun fetchcardlength(tid: Int, cid: Int): Int {
		val t = fetchtable(tid) ?: return 0
		val ti = fetchtableindex(t.filename) ?: return 0
		if (cid > ti.highestcid) {
			return 0
		}
		return ti.cardindex[cid].length
	}

	fun fetchcard(tid: Int, cid: Int): OneCard? {
		val t = fetchtable(tid) ?: return null
		val ti = fetchtableindex(t.filename) ?: return null
		if (cid > ti.highestcid) {
			return null
		}
		val oc = ti.cardindex[cid]
		if (oc.length == 0) {
			return null
		}
		val js = fetchstring(tid, t.filename, ti.indexsize, oc.offset, oc.length) ?: return null

		val ret = OneCard(tid, cid)
		ret.loadfromjson(js)
		return ret
	}

}
