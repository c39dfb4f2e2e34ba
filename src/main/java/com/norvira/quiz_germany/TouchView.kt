/*
 * Shows a drawable scaled to fit inside the view, lets the user pinch-zoom it between 1x and 4x
 * and pan it, and reports taps as fractions of the image. Touch events from onTouchEvent go to a
 * ScaleGestureDetector and a GestureDetector. Their inner listeners change the shared zoom and
 * offset fields, clamp them with rangecheck and redraw. With autosize on, onMeasure takes the
 * height from the image aspect and from the space left by the views passed to setListener. onDraw
 * then requests one more layout when that height was not applied or the space has changed. At zoom
 * 1, scrolls and flings go to the Listener so an enclosing ScrollView can move instead.
 */
package com.norvira.quiz_germany

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

class TouchView: View {
	/**
	 * Gets what the view does not handle itself: taps inside the image as fractions 0..1 of its
	 * width and height, taps outside it, and scrolls or flings made at zoom 1.
	 */
	interface Listener {
		fun onFling(vy: Float)
		fun onScroll(dx: Float, dy: Float)
		fun onTapUp(x: Float, y: Float)
		fun onOutsideTapUp()
	}
	constructor(context: Context):this(context,null,0)
	constructor(context: Context,attrs:AttributeSet):this(context,attrs,0)
	/**
	 * The detectors are built here because onTouchEvent uses them from the first event, and the
	 * other two constructors delegate to this one.
	 */
	constructor(context: Context,attrs:AttributeSet?,defStyle:Int):super(context,attrs,defStyle) {
		sgd=ScaleGestureDetector(context,ScaleGestureListener())
		gd=GestureDetector(context,GestureListener())
		borderpaint.setColor(Color.BLACK)
	}
	//----------------------------------------------------------------
	private fun debug(s:String) {
		if(!isdebug) { return }
		if(listener==null) {
			Log.e("DEBUG","(Listener is null)")
		}
		Log.e("DEBUG",s)
	}
	//----------------------------------------------------------------
	private var isdebug:Boolean=false
	fun setDebug(b:Boolean) {
		isdebug=b
	}
	//----------------------------------------------------------------
	private var isborder:Boolean=false
	fun setborder(b:Boolean) {
		isborder=b
	}
	//----------------------------------------------------------------
	private var isautosize:Boolean=true
	fun setautosize(b:Boolean) {
		isautosize=b
	}
	//----------------------------------------------------------------
	private var img: Drawable?=null
	/**
	 * imwidth and imheight are the image size in view pixels at zoom 1, which is the intrinsic
	 * size times prescale.
	 */
	private var imwidth:Float=0F
	private var imheight:Float=0F
	private var intwi:Int=0
	private var inthi:Int=0
	private var intwf:Float=0F
	private var inthf:Float=0F
	//----------------------------------------------------------------
	private var viewwidth:Int=0
	/**
	 * Half of the view size, used as a term in the pinch focus correction.
	 */
	private var viewwidth2:Float=0F
	private var viewheight:Int=0
	private var viewheight2:Float=0F
	//----------------------------------------------------------------
	private var full_view:LinearLayout?=null
	private var title_view:TextView?=null
	private var prompt_view:TextView?=null
	private var status_view:TextView?=null
	private var scroll_view:ScrollView?=null
	private var listener: Listener?=null
	//----------------------------------------------------------------
	private var issizedirty:Boolean=true
	/**
	 * The space calc_hspace found at the last onMeasure; it stays -1 until the first measure.
	 */
	private var lasthspace:Int=-1
	//----------------------------------------------------------------
	private var prescale:Float=1F //scale of image to view
	private var scale:Float=1F //zoom
	/**
	 * Screen-pixel position of the image's top-left corner; rangecheck keeps it so that no gap
	 * shows on a side where the image overflows.
	 */
	private var xoff:Float=0F
	private var yoff:Float=0F
	//----------------------------------------------------------------
	fun setImageDrawable(limg: Drawable?,isreset_in:Boolean) {
		img=limg
		if(img==null) { return }
		var isreset=isreset_in
		val tmpw=img!!.intrinsicWidth
		if(intwi!=tmpw) { intwi=tmpw; isreset=true }
		val tmph=img!!.intrinsicHeight
		if(inthi!=tmph) { inthi=tmph; isreset=true }
		debug("TouchView.setImageDrawable(img,${isreset_in},$isreset) w:$tmpw, h:$tmph")
		img!!.setBounds(0,0,tmpw,tmph)
		intwf=(intwi.toFloat())
		inthf=(inthi.toFloat())
		if(isreset && isautosize) {
			if(lasthspace>=0) {
				// Assigning layoutParams requests a new layout so that onMeasure recomputes the
				// height for the new aspect; this only happens once a measure has run.
				layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
			}
			issizedirty=true
			// With -1, onDraw's comparison with viewheight fails until onMeasure runs again.
			expectedheight=-1
		}
		if(isreset) {
			calcdims() //onSizeChanged may not be called
		}
		invalidate()
	}
	//----------------------------------------------------------------
	fun setImageBitmap(bmp:Bitmap, isreset:Boolean) {
		val drw:Drawable=BitmapDrawable(context.resources,bmp)
		drw.setBounds(0,0,drw.intrinsicWidth,drw.intrinsicHeight)
		setImageDrawable(drw,isreset)
	}
	//----------------------------------------------------------------
	fun checkOrientation() {
		// Only marks the size for a recheck in the next onDraw; no layout is requested here.
		issizedirty=true
	}
	//----------------------------------------------------------------
	fun setListener(sv:ScrollView?,full_view_:LinearLayout?,title_view_:TextView?,prompt_view_:TextView?,status_view_:TextView?,l: Listener?) {
		scroll_view=sv
		full_view=full_view_
		title_view=title_view_
		prompt_view=prompt_view_
		status_view=status_view_
		listener=l
	}
	//----------------------------------------------------------------
	private fun rangecheck() {
		val over_x=viewwidth-(imwidth*scale)
		if(over_x<=0F) { //image wider than the view: keep the view inside the image
			if(xoff>=0F) {
				xoff=0F
			} else if(xoff<over_x) {
				xoff=over_x
			}
		} else { //image narrower than the view: center it
			xoff=over_x/2F
		}
		val over_y=viewheight-(imheight*scale)
		if(over_y<=0F) { //image taller than the view: keep the view inside the image
			if(yoff>=0F) {
				yoff=0F
			} else if(yoff<over_y) {
				yoff=over_y
			}
		} else { //image shorter than the view: center it
			yoff=over_y/2F
		}
	}
	//----------------------------------------------------------------
	private fun calcdims() {
		val wf:Float=viewwidth.toFloat()
		val hf:Float=viewheight.toFloat()
		val w:Float=wf/intwf
		val h:Float=hf/inthf
		prescale=if(w>h) h else w
		imwidth=prescale*intwf
		imheight=prescale*inthf
		scale=1F
		xoff=(wf-imwidth)/2F
		yoff=(hf-imheight)/2F
	}
	//----------------------------------------------------------------
	private fun calc_hspace():Int {
		var wanted:Int=0
		if(full_view!=null) {
			wanted+=full_view!!.height
		}
		if(title_view!=null) {
			wanted-=title_view!!.height
		}
		if(prompt_view!=null) {
			if(prompt_view!!.visibility!=GONE) {
				wanted-=prompt_view!!.height
			}
		}
		if(status_view!=null) {
			wanted-=status_view!!.height
		}
		wanted=(wanted*19)/20
		if(wanted<9) { wanted=0 }
		debug("calc_hspace found $wanted")
		return(wanted)
	}
	//----------------------------------------------------------------
	override fun onVisibilityChanged(v:View, vis:Int) {
		debug("TouchView.onVisibilityChanged($vis) GONE:${GONE} VISIBLE:${VISIBLE}")
		if(vis==GONE) { return }
		invalidate()
	}
	//----------------------------------------------------------------
	private var expectedheight:Int=-1
	/**
	 * Under AT_MOST the width is at most the intrinsic width; under UNSPECIFIED it is exactly
	 * that.
	 */
	override fun onMeasure(wms:Int,hms:Int) {
		val w:Int=when(MeasureSpec.getMode(wms)) {
			MeasureSpec.AT_MOST -> { min(MeasureSpec.getSize(wms),intwi) }
			MeasureSpec.EXACTLY -> { MeasureSpec.getSize(wms) }
			else -> { intwi }
		}
		var hwant:Int=calc_hspace()
		if(isautosize) {
			// Example: image 400x300 measured at width 800 gives 600; with 570 of space the wanted
			// height is 570. A 0 result becomes 1.
			val actual_h:Int=if(intwi!=0) { inthi*w/intwi } else { inthi } //size vertically 'proportional' to size horizontally
			lasthspace=hwant
			hwant=min(hwant,actual_h)
			if(hwant==0) { hwant=1 }
		} else {
			// Without autosize, all the available space is wanted regardless of the image aspect.
			lasthspace=hwant
		}
		val h:Int=when(MeasureSpec.getMode(hms)) {
			MeasureSpec.AT_MOST -> { min(MeasureSpec.getSize(hms),hwant) }
			MeasureSpec.EXACTLY -> { MeasureSpec.getSize(hms) }
			else -> { hwant }
		}
		when (MeasureSpec.getMode(wms)) {
			MeasureSpec.AT_MOST -> debug("onMeasure called with w.AT_MOST ${MeasureSpec.getSize(wms)}")
			MeasureSpec.EXACTLY -> debug("onMeasure called with w.EXACTLY ${MeasureSpec.getSize(wms)}")
			MeasureSpec.UNSPECIFIED -> debug("onMeasure called with w.UNSPEC")
		}
		when (MeasureSpec.getMode(hms)) {
			MeasureSpec.AT_MOST -> debug("onMeasure called with h.AT_MOST ${MeasureSpec.getSize(hms)}")
			MeasureSpec.EXACTLY -> debug("onMeasure called with h.EXACTLY ${MeasureSpec.getSize(hms)}")
			MeasureSpec.UNSPECIFIED -> debug("onMeasure called with h.UNSPEC")
		}
		debug("onMeasure returning ($w,$h), intwi:$intwi, inthi:$inthi, hwant:$hwant")
		expectedheight=h
		setMeasuredDimension(w,h)
	}
	//----------------------------------------------------------------
	override fun onSizeChanged(w:Int,h:Int,ow:Int,oh:Int) {
		super.onSizeChanged(w,h,ow,oh)
		viewwidth=w
		viewheight=h
		viewwidth2=viewwidth.toFloat()/2F
		viewheight2=viewheight.toFloat()/2F
		debug("TouchView.onSizeChanged($w,$h) img:${img!=null}")
		if(img==null) { return }
		calcdims()
		invalidate()
	}
	//----------------------------------------------------------------
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		debug("TouchView.onDraw() viewheight:$viewheight, expectedheight:$expectedheight")
		// Only one check per dirty mark; later changes in space are not caught until
		// checkOrientation or a reset marks it again.
		if(issizedirty && isautosize) {
			issizedirty=false
			if(viewheight!=expectedheight) { //measured size not applied
				debug("TouchView.onDraw requesting another layout (viewheight:$viewheight,expectedheight:$expectedheight")
					//----------------------------------------------------
					layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
					//----------------------------------------------------
			} else {
				val currentheight:Int=calc_hspace()
				if(currentheight!=lasthspace) { //available space changed since last measure
					debug("TouchView.onDraw requesting another layout (hspace:$currentheight,lasthspace:$lasthspace")
						//------------------------------------------------
						layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
						//------------------------------------------------
				}
			}
		}
		// The drawable is drawn in intrinsic units. Translation happens after scaling, so with ff
		// 2 an xoff of -100 becomes -50 units, which is -100 pixels on screen.
		val ff:Float=prescale*scale
		canvas.save()
		canvas.scale(ff,ff)
		canvas.translate(xoff/ff,yoff/ff) //offsets are in screen pixels, canvas is scaled
		if(img!=null) { img!!.draw(canvas) }
		// The border is drawn in intrinsic coordinates, so it follows the image's zoom and pan.
		if(isborder) {
			val right=intwf-1F
			val bot=inthf-1F
			canvas.drawLines(
				floatArrayOf(
					0F,0F,0F,bot,
					0F,0F,right,0F,
					right,bot,0F,bot,
					right,bot,right,0F
				),borderpaint
			)
		}
		canvas.restore()
	}
	//----------------------------------------------------------------
	override fun onTouchEvent(ev:MotionEvent):Boolean {
		// On finger down, the parent ScrollView is told not to intercept, so pans and pinches
		// reach this view; returning true keeps the rest of the gesture coming here.
		if(ev.action==MotionEvent.ACTION_DOWN) {
			if(scroll_view!=null) {
				scroll_view!!.requestDisallowInterceptTouchEvent(true)
			}
		}
		sgd.onTouchEvent(ev)
		gd.onTouchEvent(ev)
		return true
	}
	//----------------------------------------------------------------
	inner class ScaleGestureListener: ScaleGestureDetector.SimpleOnScaleGestureListener() {
		/**
		 * Zoom is clamped to 1..4 and newf is the zoom change. The offsets shift by a
		 * focus-dependent amount, and rangecheck then pulls them back into range.
		 */
		override fun onScale(sgd:ScaleGestureDetector):Boolean {
			val olds:Float=scale
			scale*=sgd.scaleFactor
			if(scale<1F) { scale=1F }
			else if(scale>4F) { scale=4F }
			val newf:Float= scale-olds
			val x=sgd.focusX
			val y=sgd.focusY
			xoff-=(imwidth+(x-xoff)-viewwidth2*scale)*newf/2F
			yoff-=newf*(imheight+(y-yoff)-viewheight2*scale)/2F
			rangecheck()
			invalidate()
			return(true)
		}
	}
	//----------------------------------------------------------------
	inner class GestureListener:GestureDetector.SimpleOnGestureListener() {
		/**
		 * Converts the tap to a fraction of the displayed image. Example: xoff 100, imwidth 800,
		 * zoom 1 and a tap at x 500 give 0.5. Anything outside 0 up to but not including 1 counts
		 * as outside. Without a listener nothing happens.
		 */
		override fun onSingleTapUp(e:MotionEvent):Boolean {
			val x=e.x-xoff
			val y=e.y-yoff
			val scalewidth=imwidth*scale
			val scaleheight=imheight*scale
			val xp=x/scalewidth
			val yp=y/scaleheight
			if(listener!=null) {
				if(xp>=0F && xp<1F && yp>=0F && yp<1F) {
					listener!!.onTapUp(xp,yp)
				} else {
					listener!!.onOutsideTapUp()
				}
			}
			return(true)
		}
		//----------------------------------------------------------------
		override fun onScroll(e1:MotionEvent,e2:MotionEvent,dx:Float,dy:Float):Boolean {
			if(sgd.isInProgress()) { return(false) }
			if(scale==1F) {
				if(listener!=null) {
					listener!!.onScroll(dx,dy)
				}
				return(true)
			}
			val oldxoff=xoff
			val oldyoff=yoff
			xoff-=dx
			yoff-=dy
			rangecheck()
			if(scroll_view==null) {
				invalidate()
			} else {
				var l=listener
				var changx=Math.abs(oldxoff-xoff)
				var changy=Math.abs(oldyoff-yoff)
				if(changx<1F&&changy<1F) {
					if(l!=null) {
						l.onScroll(dx,dy)
					}
				} else {
					if(changy<1F) { //vertical offset unchanged: pass the vertical scroll on
						if(l!=null) {
							l.onScroll(0F,dy)
						}
					}
					invalidate()
				}
			}
			return(true)
		}
		//----------------------------------------------------------------
		override fun onFling(e1:MotionEvent,e2:MotionEvent,vx:Float,vy:Float):Boolean {
			if(scroll_view==null) { return(true) }
			if(scale==1F) {
				if(listener!=null) {
					listener!!.onFling(vy)
				}
				return(true)
			}
			val l=listener
			if(scale==1F) {
				if(Math.abs(vx)>Math.abs(vy)) {
				} else {
					if(l!=null) {
						l.onFling(vy)
					}
				}
			} else {
				if(Math.abs(vx)>Math.abs(vy)) {
					if(Math.abs(vx)>1500F) { //ignore slow horizontal fling
						scale=1F
						rangecheck()
						invalidate()
					}
				} else {
					if(Math.abs(vy)>1500F) {
						scale=1F
						rangecheck()
						invalidate()
						if(l!=null) {
							l.onFling(vy/2F)
						}
					}
				}
			}
			return(true)
		}
	}
	//----------------------------------------------------------------
	private lateinit var sgd:ScaleGestureDetector
	private lateinit var gd:GestureDetector
	//----------------------------------------------------------------
	private var borderpaint=Paint()
}
