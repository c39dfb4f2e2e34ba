/*
 * Loads a run-length mask from a stream and answers whether a point, given as fractions of width
 * and height, falls inside it. tryload checks a fixed header, reads width and height written as
 * decimal text, and records where the run data begins. Only after that does isactive become true
 * and isin return anything but false. isin walks the runs from the start on every call.
 */
package com.norvira.quiz_germany

import java.io.InputStream

class Touchmask() {
	var w=0
	var h=0
	var maskoffset=0
	var maskbytes:ByteArray?=null
	var isactive:Boolean=false
	//----------------------------------------------------------------
	private fun batoi(ba:ByteArray,off_in:Int):Int {
		var off:Int=off_in
		var rval:Int=0
		digits@while(true) {
			when(ba[off]) {
				48.toByte() -> rval*=10
				49.toByte() -> rval=rval*10+1
				50.toByte() -> rval=rval*10+2
				51.toByte() -> rval=rval*10+3
				52.toByte() -> rval=rval*10+4
				53.toByte() -> rval=rval*10+5
				54.toByte() -> rval=rval*10+6
				55.toByte() -> rval=rval*10+7
				56.toByte() -> rval=rval*10+8
				57.toByte() -> rval=rval*10+9
				else -> break@digits
			}
			off++
		}
		return(rval)
	}
	//----------------------------------------------------------------
	private fun bachr(ba:ByteArray,off_in:Int,b:Byte,size:Int):Int {
		var off:Int=off_in
		search@while((off<size)) {
			if(ba[off]==b) {
				return(off)
			}
			off++
		}
		return(-1)
	}
	//----------------------------------------------------------------
	fun tryload(is_:InputStream?) {
		if(is_==null) { return }
		val ba=is_.readBytes()
		if(ba.size<10) { return }
		if(ba[0]!=82.toByte()) { return } //R
		if(ba[1]!=76.toByte()) { return } //L
		if(ba[2]!=69.toByte()) { return } //E
		if(ba[3]!=49.toByte()) { return } //1
		if(ba[4]!=54.toByte()) { return } //6
		if(ba[5]!=10.toByte()) { return } //\n
		val eow1:Int=bachr(ba,7,32.toByte(),ba.size) //space
		if(eow1<0) { return }
		w=batoi(ba,6)
		if(w<=0) { return }
		h=batoi(ba,eow1+1)
		if(h<=0) { return }
		val eow2:Int=bachr(ba,eow1+1,10.toByte(),ba.size) //newline
		if(eow2<0) { return }
		// The whole file is kept, and runs are read from this index onward.
		maskoffset=eow2+1
		maskbytes=ba
		isactive=true
	}
	/**
	 * seekto is the row-major pixel index; runs are summed until the total passes it, and each
	 * finished run flips allwhite. Example: w 100, h 50, x 0.25, y 0.5 give seekto 2525. With runs
	 * 2000 and 1000, the first run flips allwhite and the second stops the loop, so the result is
	 * true.
	 */
	fun isin(x:Float,y:Float):Boolean {
		if(!isactive) { return(false) }
		if(x<0F||y<0F||x>=1F||y>=1F) { return(false) }
		if(maskbytes==null) { return(false) }
		val xi:Int=(x*w).toInt()
		val yi:Int=(y*h).toInt()
		var i:Int=maskoffset
		var n:Int=0
		var allwhite=true
		val seekto=w*yi+xi
		//run lengths are unsigned 16-bit big-endian, alternating outside/inside
		runs@while(true) {
			n+=(maskbytes!![i].toInt() and 0xff)*256+(maskbytes!![i+1].toInt() and 0xff)
			if(n>seekto) {
				break@runs
			}
			allwhite=!allwhite
			i+=2
		}
		return(!allwhite)
	}
}
