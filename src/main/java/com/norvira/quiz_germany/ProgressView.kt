package com.norvira.quiz_germany

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class ProgressView : View {
    private var debug : String? = null
    private var stard : Drawable? = null
    private var starlined : Drawable? = null
    private val textpaint = Paint()
    private var progress = 0
    private val bgpaint = Paint()
    private val textshadowpaint = Paint()
    private var score = 0
    private var inarow = 0

    private var viewwidth = 0
    private var viewheight = 0

    private val solidpaint0 = Paint()
    private val solidpaint1 = Paint()
    private val solidpaint2 = Paint()
    private val empty0paint = Paint()
    private val empty1paint = Paint()

    private var starfw = 0.0f // width of one star
    private var starfh = 0.0f // height of one star
    private var viewheightf = 0.0f // height of view in floating point numbers
    private var viewwidthf = 0.0f

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        textpaint.color = Color.BLACK
        bgpaint.color = Color.WHITE
        textshadowpaint.setARGB(80, 0, 0, 0)

        solidpaint0.setARGB(255, 80, 255, 80)
        solidpaint1.setARGB(255, 120, 255, 120)
        solidpaint2.setARGB(255, 180, 255, 180)
        empty0paint.setARGB(255, 200, 200, 200)
        empty1paint.setARGB(255, 220, 220, 220)
    }

    fun setstars(star_in: Drawable, starline_in: Drawable) {
        // set drawables for the star icon
        // all stars must be the same size
        val starw = star_in.intrinsicWidth
        val starh = star_in.intrinsicHeight
        star_in.setBounds(0, 0, starw, starh)
        starline_in.setBounds(0, 0, starw, starh)
        stard = star_in
        starlined = starline_in
        starfw = starw.toFloat()
        starfh = starh.toFloat()
    }

    fun setdebugstring(debug_in: String) {
        // draw this string instead (for debugging)
        debug = debug_in
        invalidate()
    }

    fun setprogress(progress_in : Int) {
        progress = progress_in
    }

    fun setscore(score_in : Int) {
        score = score_in
    }

    fun setinarow(inarow_in : Int) {
        inarow = inarow_in
    }

    override fun onVisibilityChanged(v : View, vis : Int){
        // re-draw unless the view is gone
        if (vis == View.GONE) return
        invalidate()
    }

    override fun onSizeChanged(w : Int, h : Int, ow : Int, oh : Int) {
        super.onSizeChanged(w, h, ow, oh)
        viewwidth = w
        viewheight = h
        viewwidthf = w.toFloat()
        viewheightf = h.toFloat()
        textpaint.textSize = 0.8f*viewheightf
        textshadowpaint.textSize = 0.8f*viewheightf
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = debug
        val sd = stard
        val sld = starlined
        // Clears the whole view first, because the bar and the partial-star mask both rely on the
        // white background to hide earlier drawing.
        canvas.drawRect(0.0f, 0.0f,  viewwidthf, viewheightf, bgpaint)
        // A debug string takes priority over everything else, including the missing-drawables
        // message.
        if (d != null) {
            canvas.drawText(d, 2.0f, viewheightf -2.0f, textpaint)
            return
        } else if (sd == null || sld == null) {
            canvas.drawText("No drawables set", 2.0f, viewheightf -2.0f, textpaint)
            return
        }

        // we have all the data needed

        val progx0 = viewheightf * 7.0f    // space for stars
        // This is our progress marker
        val progbx = ((viewwidthf - progx0) * progress.toFloat() / 100.0f) + progx0
        // The bar is laid out in eighths of the height and spans rows 1 to 7, so a band one eighth
        // high stays empty above and below.
        val barh = viewheightf / 8.0f
        // empty bar goes from progbx to the end of the view
        canvas.drawRect(progbx, barh, viewwidthf-1.0f, 6.0f*barh, empty1paint)
        canvas.drawRect(progbx, 6.0f*barh, viewwidthf-1.0f, 7.0f*barh, empty0paint)

        // solid bar goes from progx0 to progbx
        canvas.drawRect(progx0, barh, progbx, 2.0f*barh, solidpaint0)
        canvas.drawRect(progx0, 2.0f*barh, progbx, 3.0f*barh, solidpaint1)
        canvas.drawRect(progx0, 3.0f*barh, progbx, 5.0f*barh, solidpaint2)
        canvas.drawRect(progx0, 4.0f*barh, progbx, 6.0f*barh, solidpaint1)
        canvas.drawRect(progx0, 5.0f*barh, progbx, 7.0f*barh, solidpaint0)

        // draw the stars for the score
        if (score >= 0) {
            canvas.save()
            // Scales each star to the view height. After scaling, one star width in canvas units
            // equals one view height on screen.
            canvas.scale(viewheightf/starfw, viewheightf/starfh)
            // Starts one star width in, leaving a gap at the left edge.
            canvas.translate(starfw, 0.0f)
            var nstar = 0
            // At 60 or below only the outline star is shown. Each further 8 points earns one full
            // star.
            if (score <= 60) {
                sld.draw(canvas)
            } else {
                // For example, score 77 gives nstar = 2 and remainder 1. The loop draws two full
                // stars, and the partial one is drawn after it.
                nstar = (score - 60)/8  // number of stars
                val remainder = (score - 60) % 8    // part of a star
                // Starting at 1 draws nstar - 1 stars here when there is no partial star, and all
                // nstar when there is one. The last star, full or partial, is drawn after the loop.
                var i = if (remainder != 0) 0 else 1
                while (i < nstar) {
                    sd.draw(canvas)
                    canvas.translate(starfw, 0.0f)
                    ++i
                }
                sd.draw(canvas)
                if (remainder != 0) {  // partial star
                    // Covers the unearned part of the last star with background. For example,
                    // remainder 5 keeps the left 5/8 of the star.
                    canvas.drawRect(starfw * remainder.toFloat()/8.0f, 0.0f, starfw, starfh, bgpaint)
                    // Below 68 there is no full star yet, so the outline is drawn over the partial
                    // fill to show the star's shape.
                    if (score < 68) sld.draw(canvas)
                }
            }
            canvas.restore()
        }

        // draw the in-a-row if > 2
        if (inarow > 2) {
            val txt = inarow.toString() + " in a row!"
            val tb = Rect()
            textpaint.getTextBounds(txt, 0, txt.length, tb)
            val txx : Float
            // If the text fits inside the filled bar with some margin, it is right-aligned near
            // the progress marker. Otherwise it starts at the left of the bar.
            if ((tb.width().toFloat() + 12.0f) < progbx - progx0) {
                txx = progbx - tb.width().toFloat() - 10.0f
            } else {
                txx = 2.0f + progx0
            }
            // The shadow is offset one pixel right and one pixel down from the main text.
            canvas.drawText(txt, txx+1.0f, viewheightf - 1.5f*barh, textshadowpaint)
            canvas.drawText(txt, txx, viewheightf - 1.5f*barh-1.0f, textpaint)
        }
    }

}
