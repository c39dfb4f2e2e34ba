/*
 * Shows one quiz card at a time from the card sequence kept in Globals. The front side has the
 * question, an optional touchable image, a timer title and a multiple-choice hint box; the back
 * side has the answer text, answer image, fact rows and wiki links. onResume fetches the current
 * card, builds the layout with setlayout and fills it with redrawcard, and a one-second pulse on a
 * main-looper handler counts the seconds on the front and may flip the card on its own. Answer
 * clicks turn off window touches, run ObjectAnimator sequences, then mark the card in Globals and
 * go to the next one through forward, which turns touches back on. The state shared across these
 * paths is onecard, isfront, ishintbox, elapsed and isinputdisabled.
 */
package com.norvira.quiz_germany

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TextView

/**
 * The application context must be a Globalcontainer, because onCreate casts it to one to get the
 * shared Globals.
 */
class Card : Activity() {
    /**
     * Set in onCreate before any other method here reads it; every card fetch, option read and
     * marking call goes through it.
     */
    lateinit var globals: Globals
    /**
     * True puts the hint box in full mode, with clickable answers. False leaves it dimmed, so a
     * tap only opens it. New cards and navigation reset it to false, and a card's
     * SHOWHINTS_FLAG_CARD flag sets it back to true in hints_redraw.
     */
    var ishintbox = false
    /**
     * Count of correct answers in a row, shown by setprogress. Correct answers raise it, and
     * almost, missed and trash reset it to 0.
     */
    var rightinarow = 0
    /**
     * Tracks whether hints_redraw left the hint box visible; a front-image tap outside any loaded
     * mask opens the hint box only while this is true.
     */
    var ishintboxactive = false
    /**
     * 0 selects the two-button back (got it / missed) and hides every "almost" choice; any other
     * value shows the three-button back and the "almost" hint button.
     */
    var repeatrate = 0
    /**
     * Remembers which hint-box choice led to the Next button, so click_backcardnext marks the card
     * as almost or as missed.
     */
    var isalmost_backcardnext = false
    /**
     * Resource id of the image shown on the back and after a correct front tap, or 0 when
     * redrawcard found none.
     */
    var id_image_answer = 0
    /**
     * Resource id of the background drawn under id_image_answer, or 0 for none.
     */
    var id_background_answer = 0
    var islandscape = false
    var ishints = true
    var istimer = true
    var istips = true
    /**
     * True while the front side is shown; onpulse counts seconds only then.
     */
    var isfront = true
    /**
     * Guards disableinput and enableinput so the window flag is set or cleared only on a real
     * change of state.
     */
    var isinputdisabled = false
    /**
     * Seconds on the front after which the card flips on its own; 0 turns the auto flip off.
     */
    var autofliptime = 0
    /**
     * Seconds counted on the current front. onpulse advances it, and new cards and flips back to
     * the front reset it.
     */
    var elapsed = 0
    /**
     * Time of the last redrawcard in milliseconds; fronttouch_gotit measures the answer time from
     * it.
     */
    var redrawtime = 0L
    var onecard: OneCard? = null
    /**
     * All delayed work (the pulse, delayed flips and delayed got-it calls) goes through this
     * handler on the main thread, so it can touch views directly.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks(pulse) cancels whichever repost of it is
     * pending.
     */
    val pulse = Runnable { onpulse() }
    /**
     * Four hint slots, filled by sethints in display order. A slot with both text and image empty
     * is hidden.
     */
    val hintboxtexts = Array<String>(4) { i -> "" }
    val hintboximages = Array<String>(4) { i -> "" }
    /**
     * Decides which taps on the front image count as a correct answer; redrawcard turns it off and
     * loads a mask for each card.
     */
    val touchmask: Touchmask = Touchmask()
    /**
     * The five sizes below are overwritten by checkorientation from the display size; these
     * starting values hold only until the first call.
     */
    var front_iconpixels = 60
    var back_iconpixels = 60
    var imagepixels = 60*6
    var maxhintwidth = 360
    var maxhintheight = 360

    /* SYSTEM HOOKS */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the application class is not a Globalcontainer.
        globals = (getApplicationContext() as Globalcontainer).fetchglobals()
        // requestWindowFeature has to come before setContentView, or the title bar cannot be
        // removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Only the start values; run_onresume reads the options again on every resume.
        ishints = globals.ishints_option
        repeatrate = globals.repeatrate_option
        // Screen info
        var displaymetrics: DisplayMetrics = getResources().getDisplayMetrics();

        setContentView(R.layout.card)

        //  ensure "Excellent!" fills top area, side-to-side
        var paint: Paint = Paint()
        // Finds a text size at which the praise text spans the screen width: the size starts at 20
        // px and grows by 10 until "Excellent!X" is at least as wide as the screen, and the size
        // one step below is then applied. For a 1080 px screen where 130 px is the first wide
        // enough size, the view gets 120 px. After 100 tries the loop stops at 1010 px and applies
        // 1000 px.
        var bounds: Rect = Rect()
        var fontsize = 20f
        var width = displaymetrics.widthPixels
        var loopcount = 100
        while (true) {
            paint.setTextSize(fontsize)
            // The extra "X" makes the measured text a little wider than "Excellent!", which leaves
            // a margin at the chosen size.
            paint.getTextBounds("Excellent!X", 0, 11, bounds)
            if (bounds.width() >= width) break
            loopcount--
            if (loopcount == 0) break
            fontsize += 10
        }
        var tv: TextView = findViewById(R.id.card_good)
        // COMPLEX_UNIT_PX is needed because fontsize was measured by Paint in raw pixels, not in
        // scaled sp.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize - 10)

        // White shadow for the praise text and black shadow for the answer flash text, the two
        // texts faded in over the card by good_animation and answer_animation.
        tv.setShadowLayer(1.6f, 1.5f, 1.3f, Color.WHITE);
        tv = findViewById(R.id.card_answer)
        tv.setShadowLayer(1.6f, 1.5f, 1.3f, Color.BLACK);
        // Each click listener is wired once here; the handlers look at the current onecard and
        // flags when they run, so they need no rewiring when the card changes.
        setviewclick(R.id.card_settings) { ->
            click_settings()
        }
        setviewclick(R.id.card_hintsbg) { -> click_hintsbox() }
        setviewclick(R.id.card_hints1) { -> click_hints1() }
        setviewclick(R.id.card_hints2) { -> click_hints2() }
        setviewclick(R.id.card_hints3) { -> click_hints3() }
        setviewclick(R.id.card_hints4) { -> click_hints4() }
        setviewclick(R.id.card_hintsdk) { -> click_hintsdk() }
        setviewclick(R.id.card_hintsalmost) { -> click_hintsalmost() }
        setviewclick(R.id.card_showanswer) { -> click_showanswer() }
        // The front image's tap listener judges answers through touchmask, and the back image only
        // forwards drags to its scroll view.
        setfrontimagetouch(R.id.card_maintouch)
        setbackimagetouch(R.id.backcard_maintouch)
        setfrontprogressview(R.id.card_progress)
        // backcard_left flips back to the front without marking the card.
        setviewclick(R.id.backcard_left) { -> click_flipcard() }
        // The two got-it and the two missed buttons do the same thing; setbackbuttons shows one of
        // each pair depending on repeatrate.
        setviewclick(R.id.backcard_gotit) { -> click_gotit() }
        setviewclick(R.id.backcard_gotit2) { -> click_gotit() }
        setviewclick(R.id.backcard_missed) { -> click_missed() }
        setviewclick(R.id.backcard_missed2) { -> click_missed() }
        setviewclick(R.id.backcard_almost) { -> click_almost() }
        setviewclick(R.id.backcard_next) { -> click_backcardnext() }
        setviewclick(R.id.backcard_link1) { -> click_link1() }
        setviewclick(R.id.backcard_link2) { -> click_link2() }
        // Link and facts headers are drawn underlined.
        underline_settvtext(this, R.id.backcard_link1, true)
        underline_settvtext(this, R.id.backcard_link2, true)
        underline_settvtext(this, R.id.backcard_facts0, true)
        // Both card sides get the same near-white background colour.
        setbackground(R.id.backcard_main, 0xfffcfcfc.toInt(), true)
        setbackground(R.id.card_main, 0xfffcfcfc.toInt(), true)
    }

    /**
     * Called on every resume: it reads the options again, fetches the current card and rebuilds
     * the whole screen.
     */
    private fun run_onresume() {
        // Runs first so that the icon and image sizes used by setlayout and redrawcard match the
        // current display.
        checkorientation()
        ishints = globals.ishints_option
        istimer = globals.istimer_option
        istips = globals.istips_option
        autofliptime = globals.autofliptime_option
        // A null card finishes the activity, but the calls below still run; setlayout then hides
        // both sides and redrawcard returns after calling finish again.
        onecard = globals.fetchcard_sequence(-1)
        if (onecard == null) finish()
        // The repeat rate is taken before the layout and the card are drawn: setlayout rebuilds the
        // back buttons and redrawcard the hint box with it.
        repeatrate = globals.repeatrate_option
        setlayout()
        redrawcard()
        clock_redraw()
        // Setup timer
        if (istimer || autofliptime > 0) handler.postDelayed(pulse, 1000)
    }

    override fun onResume() {
        super.onResume()
        run_onresume()
    }

    override fun onPause() {
        super.onPause()
        // Stops the pulse so no tick runs while the activity is not in front; run_onresume posts
        // it again.
        handler.removeCallbacks(pulse)
        // Stores the sequence state from Globals whenever the activity leaves the front.
        globals.save_sequence()
    }

    /**
     * Redraws in place without fetching the card again: sizes and back-button icons are
     * recomputed, then the hint box and the title are redrawn at the new sizes.
     */
    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        checkorientation()
        hints_redraw()
        partial_redrawcard(istimer)
    }

    /**
     * The pulse reposts itself each second, so it stops as soon as one tick returns without
     * posting again.
     */
    private fun onpulse() {
        // Once the card is flipped the tick ends without reposting, which stops the counting.
        if (!isfront) return
        elapsed++
        // Time slide?
        if (autofliptime != 0 && elapsed >= autofliptime) {
            partial_redrawcard(true)
            front_notgotit(if (istimer) 50 else 500)
        } else {
            // At 60 seconds the pulse is not posted again, so the count stays at 60 until a new
            // card, a resume or a clock toggle posts it again.
            if (elapsed >= 60) {
            } else {
                handler.postDelayed(pulse, 1000)
                // With the timer off, the title shows the count only near the auto flip: for
                // autofliptime 10 it is redrawn at elapsed 8 and 9, where elapsed + 3 is greater
                // than 10.
                if (istimer || (elapsed + 3 > autofliptime)) partial_redrawcard(true)
            }
        }
    }

    /* TEXT / VIEWS */

    private fun getscaledimagespan(imgid: Int, height: Int): ImageSpan {
        // The resource must be a BitmapDrawable, or the cast below throws.
        var drawable: Drawable = resources.getDrawable(imgid)
        var bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
        // Keeps the aspect ratio at the requested height: a 200x100 bitmap asked for at height 60
        // gets width 120.
        var w: Int = (bitmap.width * height) / bitmap.height
        var bm: Bitmap = Bitmap.createScaledBitmap(bitmap, w, height, false)
        drawable = BitmapDrawable(resources, bm)
        // An ImageSpan uses the drawable's bounds as its size, so they must be set to the scaled
        // size.
        drawable.setBounds(0, 0, w, height)
        return ImageSpan(drawable)
    }

    // Hint buttons: all images scaled to one common height, text below
    private fun sethintbuttons() {
        // The ids, image ids and bitmaps arrays are indexed by hint slot 0 to 3, matching
        // hintboxtexts and hintboximages.
        val ids = intArrayOf(R.id.card_hints1, R.id.card_hints2, R.id.card_hints3, R.id.card_hints4)
        val imgids = intArrayOf(
            rrawlookup(hintboximages[0]),
            rrawlookup(hintboximages[1]),
            rrawlookup(hintboximages[2]),
            rrawlookup(hintboximages[3])
        )
        val bitmaps = arrayOfNulls<Bitmap>(4)
        // The first loop finds one height h that fits every image: it is the smallest of
        // maxhintheight and, for each image, the height at which its width equals maxhintwidth.
        // With maxhintwidth 756 and maxhintheight 270, a 1000x500 image allows 378 and leaves h at
        // 270, while a 1400x300 image allows 162 and sets h to 162.
        var h: Int = maxhintheight
        var i: Int = 0
        while (i < 4) {
            // A slot whose image name does not resolve to a resource (id 0) gets no bitmap and is
            // shown as plain text in the second loop.
            if (imgids[i] != 0) {
                var bitmap: Bitmap = (resources.getDrawable(imgids[i]) as BitmapDrawable).bitmap
                bitmaps[i] = bitmap
                var hfit: Int = maxhintwidth * bitmap.height / bitmap.width
                if (hfit < h) h = hfit
            }
            i++
        }
        i = 0
        while (i < 4) {
            var bitmap: Bitmap? = bitmaps[i]
            if (bitmap != null) {
                // The leading space carries the ImageSpan at index 0. With a text the newline puts
                // the label under the image, for example " \nBerlin".
                var text2: String = if (hintboxtexts[i].isEmpty()) " " else " \n" + hintboxtexts[i]
                var ss: SpannableString = SpannableString(text2)
                // Every image is scaled to the shared height h with its own width, so all four
                // buttons line up even when their aspect ratios differ.
                var w: Int = bitmap.width * h / bitmap.height
                var bm: Bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false)
                var drawable: BitmapDrawable = BitmapDrawable(resources, bm)
                drawable.setBounds(0, 0, w, h)
                ss.setSpan(ImageSpan(drawable), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                ss_setbtext(ids[i], ss)
            } else {
                // Slots without an image show only their text. An empty slot gets empty text here
                // and is hidden by hints_redraw.
                setbtext(ids[i], hintboxtexts[i])
            }
            i++
        }
    }

    // Optional icon, optional named image, then text
    private fun setbuttonimage3(
        vid: Int,
        text: String,
        imgname: String,
        iconid: Int,
        isfront: Boolean
    ) {
        // A leading space is added for each span: the icon takes index 0, and the named image
        // takes index 0 when there is no icon, otherwise index 1. Text "Berlin" with both gives "
        // Berlin", with the icon on 0..1 and the image on 1..2.
        var text2: String = text
        // An image name that does not resolve (id 0) adds no placeholder and no span.
        var c: Int = rrawlookup(imgname)
        if (c != 0) {
            text2 = " " + text2
        }
        if (iconid != 0) {
            text2 = " " + text2
        }
        var ss: SpannableString = SpannableString(text2)
        if (iconid != 0) {
            // The icon is sized for the front or the back side; the named image always uses
            // imagepixels.
            ss.setSpan(
                getscaledimagespan(iconid, if (isfront) front_iconpixels else back_iconpixels),
                0,
                1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        if (c != 0) {
            if (iconid == 0) ss.setSpan(getscaledimagespan(c, imagepixels), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            else ss.setSpan(getscaledimagespan(c, imagepixels), 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        ss_setbtext(vid, ss)
    }

    // Just icon and text
    private fun setbuttonimage2(vid: Int, imgid: Int, text: String, isfront: Boolean) {
        // The space at index 0 is replaced on screen by the icon, sized for the front or the back
        // side.
        var ss: SpannableString = SpannableString(" " + text)
        ss.setSpan(
            getscaledimagespan(imgid, if (isfront) front_iconpixels else back_iconpixels),
            0,
            1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        ss_setbtext(vid, ss)
    }

    // Icon goes on top. This uses existing button text.
    private fun setbuttonimagev(vid: Int, imgid: Int, isfront: Boolean) {
        var button: Button = findViewById(vid)
        // The placeholder and newline that an earlier call put before the label are taken off
        // first, so that each resume or rotation builds the same text.
        var btext: CharSequence = button.text.toString().removePrefix(" ").removePrefix("\n")
        // The result is " \n" + label, so the icon sits on its own line above the label; an empty
        // label gives only the icon.
        if (btext.isEmpty()) btext = "" else btext = "\n" + btext
        setbuttonimage2(vid, imgid, btext.toString(), isfront)
    }

    /**
     * Shows the back marking buttons for the current repeatrate. The Next button stays hidden
     * until a hint-box choice shows it in backcardnext.
     */
    private fun setbackbuttons() {
        // repeatrate 0 uses the gotit2/missed2 pair with no "almost". Any other value uses gotit,
        // almost and missed.
        if (repeatrate == 0) {
            setvisibility(this, R.id.backcard_almost, false)
            setvisibility(this, R.id.backcard_gotit, false)
            setvisibility(this, R.id.backcard_missed, false)
            setvisibility(this, R.id.backcard_gotit2, true)
            setvisibility(this, R.id.backcard_missed2, true)
        } else {
            setvisibility(this, R.id.backcard_almost, true)
            setvisibility(this, R.id.backcard_gotit, true)
            setvisibility(this, R.id.backcard_missed, true)
            setvisibility(this, R.id.backcard_gotit2, false)
            setvisibility(this, R.id.backcard_missed2, false)
        }
        setvisibility(this, R.id.backcard_next, false)
    }

    // Full card layout and/or hints box
    private fun setlayout() {
        // Scrolls the front to the top so a new card does not open at the place where the last one
        // was left.
        resetscroll(R.id.card_mainscroll)
        // Both sides are hidden first and only the current side is shown, so at most one is
        // visible. With no card neither side is shown.
        setvisibility(this,R.id.backcard_full,false);
        setvisibility(this,R.id.card_full,false);
        if (null != onecard) {
            if (isfront) setvisibility(this,R.id.card_full,true)
            else setvisibility(this,R.id.backcard_full,true);
        }
        // Fills the hint slots before redrawcard calls hints_redraw, which reads them.
        sethints()
        // The back buttons are reset for each card, because backcardnext hides them and shows Next
        // instead.
        setbackbuttons()
    }

    // hint boxes
    private fun sethints() {
        // Chooses up to four of the card's hints for the four slots and orders them.
        var i: Int
        var j: Int
        var k: Int
        var n: Int
        var newlist: MutableList<Int>
        var onecardlocal: OneCard
        var sets: Int

        // Clears every slot first, so slots beyond the hint count stay empty and are later hidden
        // by hints_redraw.
        i = 0
        while (i < 4) {
            hintboxtexts[i] = ""
            i++
        }
        i = 0
        while (i < 4) {
            hintboximages[i] = ""
            i++
        }
        // With no card all slots stay empty.
        onecardlocal = onecard ?: return
        n = onecardlocal.hints2.size
        // sets = min(n, 4): the number of slots to fill.
        if (n < 4) sets = n
        else sets = 4
        newlist = MutableList(sets) { j -> 0 }
        // Permute if necessary
        if (n > 4) {

            var pooli: IntPool = IntPool(n)
            // Make sure the correct answer is among the picks, at p[0]
            k = -1
            j = 0
            // The matching hint is the first one whose text equals either answer text and whose
            // image equals answer_image; the same test judges clicks in click_hintsx.
            while (j < n) {
                var newobj: TextImage = onecardlocal.hints2[j]
                if (((newobj.text == onecardlocal.answer_text) ||
                            (newobj.text == onecardlocal.answer_text2))
                    && (newobj.image == onecardlocal.answer_image)
                ) {
                    k = j
                    break
                }
                j++
            }
            // If found, k is pulled from the pool and the other three come from pooli.random(). If
            // not found, all four come from the pool and the answer may not be among them.
            if (k >= 0) {
                newlist[0] = k
                pooli.pull(k)
                j = 1
                while (j < 4) {
                    newlist[j] = pooli.random()
                    j++
                }
            } else {
                j = 0
                while (j < 4) {
                    newlist[j] = pooli.random()
                    j++
                }
            }
        } else {
            // With four hints or fewer, all of them are used in their list order.
            j = 0
            while (j < n) {
                newlist[j] = j
                j++
            }
        }
        // If possibly we have images only
        var isfound = false
        j = 0
        while (j < sets) {
            if (!onecardlocal.hints2[newlist[j]].text.isEmpty()) {
                isfound = true
                break
            }
            j++
        }
        // Sort when any hint has text, otherwise shuffle
        if (isfound) newlist.sort() else newlist.shuffle()
        j = 0
        while (j < sets) {
            var newobj: TextImage = onecardlocal.hints2[newlist[j]]
            hintboxtexts[j] = newobj.text
            hintboximages[j] = newobj.image
            j++
        }
    }

    /**
     * Recomputes the icon, image and hint sizes from the display, then puts the back-button icons
     * on again at the new size.
     */
    private fun checkorientation() {
        val displ = windowManager.defaultDisplay
        val p: Point = Point()
        displ.getSize(p)
        // Equal width and height counts as portrait.
        islandscape = p.x > p.y
        var front_iconpixels: Int
        var back_iconpixels: Int
        var imagepixels: Int
        var maxhintwidth: Int
        var maxhintheight: Int
        // Both branches base the icon size on the longer side. Portrait 1080x2160 gives icons of
        // 60, images of 360, a hint width of 756 and a hint height of 270. Landscape 2160x1080
        // gives the same icons and images, a hint width of 1512 and a hint height of 216.
        if (islandscape) {
            // Landscape mode
            front_iconpixels = p.x / 36
            back_iconpixels = p.x / 36
            // The division comes before the multiplication: 2160 / 36 = 60, then times 6 gives
            // 360.
            imagepixels = p.x / 36 * 6
            maxhintwidth = 70 * p.x /100
            maxhintheight = p.y / 5
        } else {
            // Portrait mode
            front_iconpixels = p.y / 36
            back_iconpixels = p.y / 36
            imagepixels = p.y / 36 * 6
            maxhintwidth = 70 * p.x / 100
            maxhintheight = p.y / 8
        }

        // The locals above have the same names as the fields, so the fields are written only here,
        // through this.
        this.front_iconpixels = front_iconpixels
        this.back_iconpixels = back_iconpixels
        this.imagepixels = imagepixels
        this.maxhintwidth = maxhintwidth
        this.maxhintheight = maxhintheight

        // Fix icons now
        setbuttonimagev(R.id.backcard_missed, R.drawable.emoticon_sad_outline, false)
        setbuttonimagev(R.id.backcard_missed2, R.drawable.emoticon_sad_outline, false)
        setbuttonimagev(R.id.backcard_almost, R.drawable.emoticon_almost, false)
        setbuttonimagev(R.id.backcard_gotit, R.drawable.emoticon_outline, false)
        setbuttonimagev(R.id.backcard_gotit2, R.drawable.emoticon_outline, false)
        setbuttonimagev(R.id.backcard_left, R.drawable.rotate_3d_variant, false)
        // The touch views are looked up as nullable and skipped when absent.
        var imgv: TouchView? = findViewById(R.id.card_maintouch)
        if (imgv!=null) imgv.checkOrientation()
        imgv = findViewById(R.id.backcard_maintouch)
        if (imgv!=null) imgv.checkOrientation()
    }

    /**
     * Draws three values on the progress view: percent done, score percent, and the run of correct
     * answers.
     */
    private fun setprogress() {
        val pview: ProgressView= findViewById(R.id.card_progress)
        val st: Globals.SuccessStats = globals.getscore()
        val bcount: Int
        val rcount: Int
        val rcount_next: Int
        val scount:Int

        scount = st.total
        rcount = st.done1
        bcount = st.done2
        rcount_next = st.missed1

        run {
            val v: Int
            // Percent done is 100 * (done1 + done2) / total in integer math: total 40, done1 6 and
            // done2 4 give 25.
            if (scount == 0) { // Avoid division by zero
                v = 0
            } else {
                v = 100 * (rcount + bcount) / scount
            }
            pview.setprogress(v)
        }

        run {
            val v: Int

            // Score is 100 * done1 / (done1 + missed1): 6 and 2 give 75. -1 is passed when both
            // are 0.
            if (rcount + rcount_next == 0) {// Avoid division by zero
                v = -1
            } else {
                v = 100 * rcount / (rcount + rcount_next)
            }
            pview.setscore(v)
        }

        run {
            pview.setinarow(rightinarow)
        }
    }

    /**
     * Gives "25% (5/20)" for cursor 5 of 20, and an empty string for an empty sequence.
     */
    private fun statustext():String {
        var statustext:String = ""
        if (globals.cardsequence.size!=0) {
            statustext = "" + (globals.cursor_cardsequence * 100/globals.cardsequence.size) + "% (" + globals.cursor_cardsequence + "/" +
                        globals.cardsequence.size + ")"
        }
        return statustext
    }

    // Show card question title text, with timer
    private fun partial_redrawcard(istimer_in: Boolean) {
        var onecardlocal: OneCard = onecard ?: return
        if (istimer_in && elapsed > 0) settvtext(R.id.card_title, onecardlocal.question_text + " ? " + elapsed)
        else settvtext(R.id.card_title, onecardlocal.question_text + " ?")
    }

    // Entry:  invoked by onResume, and from nav buttons
    private fun redrawcard() {
        var id: Int
        val id2: Int

        var onecardlocal: OneCard? = onecard
        // finish() is called here as well as in run_onresume, so a null card ends the activity
        // from whichever path reaches it.
        if (onecardlocal == null) {
            finish()
            return
        }
        var s: String?
        redrawtime = System.currentTimeMillis()
        partial_redrawcard(istimer)
        setprogress()
        hints_redraw()
        settvtext(R.id.backcard_title, onecardlocal.question_text)
        id_image_answer = 0
        id_background_answer = 0
        // The mask is inactive unless a mask resource loads below, and then only a tap inside it
        // counts.
        touchmask.isactive = false
        // A mask is loaded only for cards with an answer_image: the answer_mask resource if it
        // resolves, otherwise one named answer_image + "_mask". Without either the mask stays
        // inactive.
        if (onecardlocal.answer_image != "") {
            id_image_answer = rrawlookup(onecardlocal.answer_image)
            id = rrawlookup(onecardlocal.answer_mask)
            if (id == 0) {
                id2 = rrawlookup(onecardlocal.answer_image + "_mask")
                if (id2 != 0) touchmask.tryload(resources.openRawResource(id2))
            } else touchmask.tryload(resources.openRawResource(id))
            if (onecardlocal.answer_background != "") id_background_answer =
                rrawlookup(onecardlocal.answer_background)
        }
        if (onecardlocal.answer_text.isEmpty()) {
            setvisibility(this, R.id.backcard_answer, false)
        } else {
            settvtext(
                R.id.backcard_answer, onecardlocal.answer_text
            )
            setvisibility(this, R.id.backcard_answer, true)
        }
        // Passes true only when no answer image was found, which lets facts_redraw take an
        // image-only first fact as the answer image and leave it out of the fact table.
        s = facts_redraw(id_image_answer == 0)
        links_redraw()
        // If we didn't explicitly see the answer image
        if (id_image_answer == 0 && s != null) {
            // The returned string is "image;background": "map;sky" gives the image "map" and the
            // background "sky". A string with no ';' gives only an image.
            val z = s.split(";").toTypedArray()
            id_image_answer = rrawlookup(z[0])
            if (z.size > 1) id_background_answer = rrawlookup(z[1]) // else ignore
        }
        // Try using question-image for answer if all else fails
        if (id_image_answer == 0 && onecardlocal.question_image != "") {
            id_image_answer = rrawlookup(onecardlocal.question_image)
            if (onecardlocal.question_background != "") id_background_answer =
                rrawlookup(onecardlocal.question_background)
        }
        // The pinch-zoom prompt appears only for cards with an answer image and no hints, where
        // tapping the image is how the card is answered.
        if (id_image_answer != 0) {
            if (onecardlocal.hints2.isEmpty()) {
                settvtext(this, R.id.card_prompt, "Tap on the image, you can pinch-zoom")
                setvisibility(this, R.id.card_prompt, true)
            } else setvisibility(this, R.id.card_prompt, false)
            setvisibility(this, R.id.backcard_maintouch, true)
            // With a background both drawables are painted into one bitmap by settouchimage2,
            // otherwise the image is set directly.
            if (id_background_answer != 0) settouchimage2(R.id.backcard_maintouch, id_image_answer, id_background_answer, true)
            else settouchimage(R.id.backcard_maintouch, id_image_answer, true)
        } else {
            setvisibility(this, R.id.card_prompt, false)
            setvisibility(this, R.id.backcard_maintouch, false)
        }
        if (onecardlocal.question_image.isEmpty()) {
            setvisibility(this, R.id.card_maintouch, false)
        } else {
            // The front touch view stays visible even when question_image does not resolve; its
            // drawable is then left unchanged.
            setvisibility(this, R.id.card_maintouch, true)
            id = rrawlookup(onecardlocal.question_image)
            if (id != 0) {
                var id_background: Int = 0
                if (onecardlocal.question_background != "") id_background =
                    rrawlookup(onecardlocal.question_background)
                if (id_background != 0) settouchimage2(R.id.card_maintouch, id, id_background, true)
                else settouchimage(R.id.card_maintouch, id, true)
            }
        }
        // Borders come from separate flag words for the two sides: nameflags for the front and
        // valueflags for the back.
        settouchborder(R.id.card_maintouch, (onecardlocal.nameflags and BORDERS_FLAG_CARD) != 0)
        settouchborder(R.id.backcard_maintouch, (onecardlocal.valueflags and BORDERS_FLAG_CARD) != 0)
    }

    /**
     * Paints the background and then the image into one new ARGB bitmap the size of the image,
     * with the background stretched to the same bounds. Both need positive intrinsic sizes,
     * because createBitmap rejects zero or negative dimensions.
     */
    private fun settouchimage2(id: Int, drawid: Int, bgdrawid: Int, isreset: Boolean) {
        var imgv: TouchView = findViewById(id)
        var drawable: Drawable = resources.getDrawable(drawid)
        var drawable_background: Drawable = resources.getDrawable(bgdrawid)
        var w: Int = drawable.getIntrinsicWidth()
        var h: Int = drawable.getIntrinsicHeight()
        drawable.setBounds(0, 0, w, h)
        drawable_background.setBounds(0, 0, w, h)
        var mutableBitmap:Bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888)
        var canvas:Canvas = Canvas(mutableBitmap)
        drawable_background.draw(canvas)
        drawable.draw(canvas)
        imgv.setImageBitmap(mutableBitmap, isreset)
    }

    private fun settouchborder(id: Int, isborder: Boolean) {
        var imgv: TouchView = findViewById(id)
        imgv.setborder(isborder)
    }

    private fun settouchimage(id: Int, drawid: Int, isreset: Boolean) {
        var imgv: TouchView = findViewById(id)
        imgv.setImageDrawable(resources.getDrawable(drawid), isreset)
    }

    private fun settvtext(id: Int, s: String) {
        var tv: TextView = findViewById(id)
        tv.setText(s)
    }

    private fun ss_setbtext(id: Int, s: SpannableString) {
        var b: Button = findViewById(id)
        b.setText(s, TextView.BufferType.SPANNABLE)
    }

    private fun setbtext(id: Int, s: String) {
        var b: Button = findViewById(id)
        b.setText(s)
    }

    private fun setalpha(vid: Int, value: Float) {
        var view: View = findViewById(vid)
        view.setAlpha(value)
    }

    private fun setclickfocus(vid: Int, value:Boolean) {
        var view: View = findViewById(vid)
        view.setClickable(value)
        view.setFocusable(value)
    }

    private fun resetscroll(id: Int) {
        var sv: ScrollView = findViewById(id)
        sv.scrollTo(0,0);
    }

    private fun setbtextcolor(vid:Int, value: Int) {
        var tview: Button = findViewById(vid)
        tview.setTextColor(value)
    }

    /**
     * iscolor picks whether value is an ARGB colour or a drawable resource id.
     */
    private fun setbackground(vid: Int, value: Int, iscolor:Boolean) {
        var view : View = findViewById(vid)
        if (iscolor) view.setBackgroundColor(value)
        else view.setBackgroundResource(value)
    }

    private fun setenabled(id: Int, b: Boolean) {
        val bt: View = findViewById(id)
        bt.setEnabled(b)
    }

    // Add wikipedia links
    private fun links_redraw() {
        // Fills the two wiki links from nwiki and vwiki. An empty name hides that link and clears
        // its text, so an old card's link never stays visible.
        var onecardlocal:OneCard? = onecard
        if (onecardlocal == null) {
            // Disable all links
            setvisibility(this, R.id.backcard_link1, false)
            setvisibility(this, R.id.backcard_link2, false)
            settvtext(R.id.backcard_link1, "")
            settvtext(R.id.backcard_link2, "")
            return
        }
        if (onecardlocal.nwiki == "") {
            setvisibility(this, R.id.backcard_link1, false)
            settvtext(R.id.backcard_link1, "")
        } else {
            // The label shows the percent-decoded name, while click_link1 puts the name into the
            // URL as stored.
            settvtext(R.id.backcard_link1, "Wikipedia: " + percentdecode(onecardlocal.nwiki))
            setvisibility(this, R.id.backcard_link1, true)
        }
        if (onecardlocal.vwiki == "") {
            setvisibility(this, R.id.backcard_link2, false)
            settvtext(R.id.backcard_link2, "")
        } else {
            settvtext(R.id.backcard_link2, "Wikipedia: " + percentdecode(onecardlocal.vwiki))
            setvisibility(this, R.id.backcard_link2, true)
        }
    }

    /**
     * Each fact row is inflated with attachToRoot false and then added with addView, so the
     * table's layout parameters are used without adding the row twice.
     */
    private fun addfacta(tl: TableLayout, text: String) {
        var factrow: View =
            LayoutInflater.from(this).inflate(R.layout.factrowa, tl, false)
        var tv: TextView = factrow.findViewById(R.id.factrowa_text)
        tv.setText(text)
        tl.addView(factrow);
    }

    private fun showzoomimage(image: String) {
        val intent: Intent = Intent()
        intent.setClass(this, Zoomimage::class.java)
        intent.putExtra("image", image)
        startActivity(intent)
    }

    /**
     * The image name must resolve to a resource, or the row keeps the layout's own image. A
     * non-null zoomimage makes a tap open it in Zoomimage.
     */
    private fun addfactb(tl: TableLayout, image: String, zoomimage: String?) {
        var factrow: View =
            LayoutInflater.from(this).inflate(R.layout.factrowb, tl, false)
        var iv: ImageView = factrow.findViewById(R.id.factrowb_image)
        var id2: Int = rrawlookup(image)
        if (id2 != 0) iv.setImageResource(id2)
        if (zoomimage != null) iv.setOnClickListener { _ ->
            showzoomimage(zoomimage)
        }
        tl.addView(factrow);
    }

    private fun addfactc(tl: TableLayout, text: String, image: String, zoomimage: String?) {
        var factrow: View =
            LayoutInflater.from(this).inflate(R.layout.factrowc, tl, false)
        var iv: ImageView = factrow.findViewById(R.id.factrowc_image)
        var id2: Int = rrawlookup(image)
        if (id2 != 0) iv.setImageResource(id2)
        if (zoomimage != null) iv.setOnClickListener { _ ->
            showzoomimage(zoomimage)
        }
        var tv: TextView = factrow.findViewById(R.id.factrowc_text)
        tv.setText(text)
        tl.addView(factrow);
    }

    /**
     * A name that does not resolve plays nothing. MediaPlayer.create gives null when it cannot
     * prepare the sound, which the ?. skips, and each player is released when its playback ends.
     */
    private fun playsound(fn: String) {
        var id: Int = rrawlookup(fn)
        if (id != 0) MediaPlayer.create(this, id)?.run { setOnCompletionListener { it.release() }; start() }
    }

    /**
     * Audio rows play their sound when the button is tapped; the sound is looked up each time.
     */
    private fun addfactd(tl: TableLayout, text: String, audio: String) {
        var factrow: View =
            LayoutInflater.from(this).inflate(R.layout.factrowd, tl, false)
        var ib: ImageButton = factrow.findViewById(R.id.factrowd_imagebutton)
        ib.setOnClickListener { _ ->
            playsound(audio)
        }
        var tv: TextView = factrow.findViewById(R.id.factrowd_text)
        tv.setText(text)
        tl.addView(factrow);
    }

    // Return valid image filename if possible
    private fun facts_redraw(isfactimageok: Boolean): String? {
        var imagecandidate: String?
        var onecardlocal:OneCard?
        var skipfirst:Int
        skipfirst = 0
        onecardlocal = onecard
        if (onecardlocal != null && onecardlocal.facts3.isNotEmpty()) {
            imagecandidate = null
            // The first fact is skipped and returned only when the caller has no answer image yet
            // and that fact has an image but no text.
            if (isfactimageok && onecardlocal.facts3[0].text.isEmpty() && onecardlocal.facts3[0].image!="") {
                skipfirst = 1
                imagecandidate = onecardlocal.facts3[0].image
            }
            var tl: TableLayout = findViewById(R.id.backcard_factstable)
            // Old rows are removed first, because the table is rebuilt on every redrawcard.
            tl.removeAllViews()
            var cnt: Int = 0
            for (i in skipfirst..onecardlocal.facts3.size - 1) {
                var fact = onecardlocal.facts3[i]
                var newarr: List<String>
                // The checks run in order: text with audio gives an audio row (any image is
                // ignored), text alone a text row, image alone an image row, text with image a
                // combined row. A fact with neither adds no row but is still counted.
                if (fact.text != "" && fact.audio != "") {
                    addfactd(tl, fact.text, fact.audio)
                } else if (fact.text != "" && fact.image == "") {
                    addfacta(tl, fact.text)
                } else if (fact.text == "" && fact.image != "") {
                    // Fact images are "image;…;zoom": "castle;x;castle_big" shows "castle" and
                    // zooms to "castle_big". With fewer than three parts the row has no zoom.
                    newarr = fact.image.split(";")
                    if (newarr.size < 3) addfactb(tl, newarr[0], null)
                    else addfactb(tl, newarr[0], newarr[2])
                } else if (fact.text != "" && fact.image != "") {
                    newarr = fact.image.split(";")
                    if (newarr.size < 3) addfactc(tl, fact.text, newarr[0], null)
                    else addfactc(tl, fact.text, newarr[0], newarr[2])
                }
                cnt++
            }
            // With no rows counted, for example when the only fact was taken as the answer image,
            // the header and table are hidden.
            if (cnt == 0) {
                setvisibility(this, R.id.backcard_facts0, false)
                setvisibility(this, R.id.backcard_factstable, false)
            } else {
                settvtext(R.id.backcard_facts0, "Facts")
                setvisibility(this, R.id.backcard_facts0, true)
                tl.invalidate()
                tl.requestLayout()
                tl.setVisibility(View.VISIBLE)
            }
        } else {
            setvisibility(this, R.id.backcard_facts0, false)
            setvisibility(this, R.id.backcard_factstable, false)
            imagecandidate = null
        }
        return imagecandidate
    }

    /* HINTS */
    private fun isempty_hintbox(index:Int): Boolean {
        if (hintboxtexts[index] != "") return false
        return (hintboximages[index] == "")
    }

    // Hint boxes
    fun hints_redraw() {
        val onecard2: OneCard? = onecard
        // No card, or a card without hints, hides the box and stops front-image taps from opening
        // it.
        if (onecard2 == null || onecard2.hints2.isEmpty()) {
            ishintboxactive = false
            setvisibility(this, R.id.card_hintsbox, false)
            return
        }
        if (!ishints) {
            ishintboxactive = false
            setvisibility(this, R.id.card_hintsbox, false)
        } else {
            ishintboxactive = true
            setvisibility(this, R.id.card_hintsbox, true)
            // A card with SHOWHINTS_FLAG_CARD always opens in full mode and uses the present-tense
            // labels; other cards use the past-tense ones.
            var ishintbox_native: Boolean = (onecard2.hintflags and SHOWHINTS_FLAG_CARD) != 0
            // The text colour is set back to black, undoing the green that click_hintsx puts on a
            // correct pick.
            setbtextcolor(R.id.card_hints1,Color.BLACK)
            setbtextcolor(R.id.card_hints2,Color.BLACK)
            setbtextcolor(R.id.card_hints3,Color.BLACK)
            setbtextcolor(R.id.card_hints4,Color.BLACK)
            if (istips) setvisibility(this, R.id.card_hints0, true)
            else setvisibility(this, R.id.card_hints0, false)
            // Slots 1 to 4 are shown only when not empty, so cards with fewer than four hints show
            // fewer buttons.
            setvisibility(this, R.id.card_hints1, !isempty_hintbox(0))
            setvisibility(this, R.id.card_hints2, !isempty_hintbox(1))
            setvisibility(this, R.id.card_hints3, !isempty_hintbox(2))
            setvisibility(this, R.id.card_hints4, !isempty_hintbox(3))
            // The flag only sets ishintbox, it never clears it, so full mode lasts until the next
            // card resets ishintbox.
            if (ishintbox_native) ishintbox = true
            if (ishintbox) {
                settvtext(R.id.card_hints0, "")
                // full hint box
                sethintbuttons()
                // With repeatrate 0 there is no "almost" choice, matching the back buttons chosen
                // in setbackbuttons.
                if (repeatrate == 0) {
                    if (ishintbox_native) setbuttonimage2(
                        R.id.card_hintsdk,
                        R.drawable.emoticon_sad_outline,
                        " I don't know",
                        true
                    )
                    else setbuttonimage2(
                        R.id.card_hintsdk,
                        R.drawable.emoticon_sad_outline,
                        " I didn't know",
                        true
                    )
                    setvisibility(this, R.id.card_hintsalmost, false)
                } else {
                    if (ishintbox_native) {
                        setbuttonimage2(R.id.card_hintsdk, R.drawable.emoticon_sad_outline, " I have no idea", true)
                        setbuttonimage2(R.id.card_hintsalmost, R.drawable.emoticon_almost, " I almost know it", true)
                    } else {
                        setbuttonimage2(R.id.card_hintsdk, R.drawable.emoticon_sad_outline, " I had no idea", true)
                        setbuttonimage2(R.id.card_hintsalmost, R.drawable.emoticon_almost, " I nearly had it", true)
                    }
                    setvisibility(this, R.id.card_hintsalmost, true)
                }
                // Make the whole box active
                setalpha(R.id.card_hints1, 1.0f)
                setalpha(R.id.card_hints2, 1.0f)
                setalpha(R.id.card_hints3, 1.0f)
                setalpha(R.id.card_hints4, 1.0f)
                setalpha(R.id.card_hintsdk, 1.0f)
                setalpha(R.id.card_hintsalmost, 1.0f)
                setclickfocus(R.id.card_hints1, true)
                setclickfocus(R.id.card_hints2, true)
                setclickfocus(R.id.card_hints3, true)
                setclickfocus(R.id.card_hints4, true)
                setclickfocus(R.id.card_hintsdk, true)
                setclickfocus(R.id.card_hintsalmost, true)
                setbackground(R.id.card_hintsbg, Color.TRANSPARENT, true)
            } else {
                settvtext(R.id.card_hints0, "Tap here when you know the answer")
                // just list possible matches (if they exist)
                // visible=0 invisible=4 gone=8
                sethintbuttons()
                setbtext(R.id.card_hintsdk, "")
                setbtext(R.id.card_hintsalmost, "")
                setalpha(R.id.card_hints1, 0.0f)
                setalpha(R.id.card_hints2, 0.0f)
                setalpha(R.id.card_hints3, 0.0f)
                setalpha(R.id.card_hints4, 0.0f)
                setalpha(R.id.card_hintsdk, 0.0f)
                setalpha(R.id.card_hintsalmost, 0.0f)
                setclickfocus(R.id.card_hints1, false)
                setclickfocus(R.id.card_hints2, false)
                setclickfocus(R.id.card_hints3, false)
                setclickfocus(R.id.card_hints4, false)
                setclickfocus(R.id.card_hintsdk, false)
                setclickfocus(R.id.card_hintsalmost, false)
                setbackground(R.id.card_hintsbg, 0x66999999, true)
            }


        }
    }

    /**
     * The listener calls f on every click, ignoring the clicked view.
     */
    private fun setviewclick(id: Int, f: (() ->Unit)) {
        var bt:View = findViewById(id)
        bt.setOnClickListener { _ -> f() }
    }

    /**
     * Turns touches off, then flips at once when there is no answer text; otherwise the answer
     * text fades in and out first. dorotation1 turns touches back on when the flip ends.
     */
    fun click_showanswer() {
        val onecard2: OneCard = onecard ?: return
        disableinput()
        if (onecard2.answer_text.isEmpty()) {
            click_flipcard()
        } else {
            answer_animation({ -> click_flipcard() }, onecard2.answer_text)
        }
    }

    /**
     * delay is used only when there is no answer text; click_showanswer decides its own timing.
     */
    private fun front_notgotit(delay:Long) {
        // Show answer and flip card if there is an answer text.
        // Otherwise just switch to the other side
        val onecard2: OneCard = onecard ?: return
        if (onecard2.answer_text.isNotEmpty()) {
            click_showanswer()
        } else {
            disableinput()
            handler.postDelayed({ -> click_flipcard() }, delay)
        }
    }

    /**
     * With animations off, fronttouch_gotit skips good_animation, so this 500 ms delay is the only
     * pause before the card moves on.
     */
    private fun front_gotit() {
        disableinput()
        var delay:Long = 0
        if (globals.isnoanimations_option) delay = 500
        else delay = 0
        handler.postDelayed({ -> fronttouch_gotit() }, delay)
    }

    /**
     * The back image ignores taps. Its drags and flings scroll the back's ScrollView, so the page
     * can be scrolled by dragging over the image.
     */
    private fun setbackimagetouch(id: Int) {
        val img:TouchView = findViewById(id)
        val sv:ScrollView = findViewById(R.id.backcard_mainscroll)
        val ll:LinearLayout = findViewById(R.id.backcard_full)
        val tv1: TextView = findViewById(R.id.backcard_title)
        val tv2: TextView = findViewById(R.id.backcard_answer)
        img.setListener(sv,ll,tv1,tv2,null,object:TouchView.Listener {
            override fun onTapUp(x:Float, y:Float) {
            }

            override fun onScroll(dx:Float, dy:Float) {
                sv.smoothScrollBy(dx.toInt(), dy.toInt())
            }

            override fun onFling(vy:Float) {
                // The velocity is negated because a downward fling has to scroll the content up.
                sv.fling(-vy.toInt())
            }

            override fun onOutsideTapUp() {
            }
        })
    }

    /**
     * Gives the progress view the filled and empty star drawables.
     */
    private fun setfrontprogressview(id:Int) {val pv: ProgressView = findViewById(id)
        val star: Drawable = resources.getDrawable(R.drawable.star)
        val starbg: Drawable = resources.getDrawable(R.drawable.starline)
        pv.setstars(star,starbg)
    }

    /**
     * Front image taps answer the card: a tap inside the mask is correct, other taps are handled
     * by the existing rule below.
     */
    private fun setfrontimagetouch(id: Int) {
        val img: TouchView = findViewById(id)
        val sv: ScrollView = findViewById(R.id.card_mainscroll)
        val ll:LinearLayout = findViewById(R.id.card_full)
        val tv1: TextView = findViewById(R.id.card_title)
        val tv2: TextView = findViewById(R.id.card_prompt)
        val tv3: TextView = findViewById(R.id.card_settings)
        img.setListener(sv, ll, tv1, tv2, tv3, object:TouchView.Listener {
            override fun onTapUp(x:Float, y:Float) {
                // Taps outside the answer mask flip the card when a mask is loaded. Otherwise they
                // open the hint box: with no mask loaded, isin accepts no point.
                if (!touchmask.isin(x, y)) {
                    if (touchmask.isactive) {
                        click_flipcard()
                    } else {
                        if (ishintboxactive) click_hintsbox()
                    }
                    return
                }
                // The count stops at the moment of a correct tap, before any delay or animation.
                handler.removeCallbacks(pulse)
                // With no answer image the card is marked at once. Otherwise the front image is
                // first replaced by the answer image, and front_gotit follows.
                if (id_image_answer == 0) fronttouch_gotit()
                else {
                    if (id_background_answer != 0) settouchimage2(id, id_image_answer, id_background_answer, false)
                    else settouchimage(id, id_image_answer, false)
                    front_gotit()
                }
            }

            override fun onScroll(dx:Float, dy:Float) {
                sv.smoothScrollBy(dx.toInt(), dy.toInt())
            }

            override fun onFling(vy:Float) {
                sv.fling(-vy.toInt())
            }

            override fun onOutsideTapUp() {
            }
        })
    }

    // Toggle timer on/off
    private fun click_clockbutton() {
        // Passes true when the auto flip is currently off, so each call toggles it, then reads
        // back the resulting time.
        globals.enable_autofliptime_option(autofliptime == 0)
        autofliptime = globals.autofliptime_option
        if (autofliptime == 0) {
            handler.removeCallbacks(pulse)
        } else {
            handler.postDelayed(pulse, 1000)
        }
        clock_redraw()
    }

    // Toggle persistent hints on/off
    private fun click_hintsbutton() {
        // The global option and the local copy are both flipped, so the box redraws at once and
        // later resumes agree.
        globals.set_ishints_option(!globals.ishints_option)
        ishints = !ishints
        hints_redraw()
    }

    /**
     * Stops the timer in every case. Only the first call per card switches to full mode and
     * scrolls down so the answers can be seen.
     */
    fun click_hintsbox() {
        handler.removeCallbacks(pulse)
        if (!ishintbox) {
            ishintbox = true
            hints_redraw()
            val v:ScrollView = findViewById(R.id.card_mainscroll)
            v.fullScroll(ScrollView.FOCUS_DOWN)
        }
    }

    private fun front_wronghint(index:Int) {
        val ids = intArrayOf(R.id.card_hints1, R.id.card_hints2, R.id.card_hints3, R.id.card_hints4)
        val onecard2: OneCard = onecard ?: return
        for (i in 0..3) {
            // The right answer keeps full alpha. The chosen wrong hint goes to 0.2 and the rest to
            // 0.1. An index of -1 dims every wrong hint to 0.1. The right answer matches either
            // answer text, as in click_hintsx.
            if ((onecard2.answer_text == hintboxtexts[i] || onecard2.answer_text2 == hintboxtexts[i]) && (onecard2.answer_image == hintboximages[i])) {
            } else if (i != index) setalpha(ids[i], 0.1f)
            else if (i == index) setalpha(ids[i], 0.2f)
        }
        // The don't-know and almost buttons vanish, so the wrong pick ends the front;
        // front_notgotit then shows the answer or flips after 750 ms.
        setalpha(R.id.card_hintsdk, 0.0f)
        setalpha(R.id.card_hintsalmost, 0.0f)
        front_notgotit(750)
    }

    /**
     * num is the 1-based button number and selects slot num - 1. In dimmed mode the click only
     * opens full mode.
     */
    private fun click_hintsx(num: Int, id: Int) {
        val onecard2: OneCard = onecard ?: return
        if (ishintbox) {
            handler.removeCallbacks(pulse)
            // A pick is wrong when its text matches neither answer text or its image differs from
            // answer_image.
            if ((hintboxtexts[num-1] != onecard2.answer_text && hintboxtexts[num-1] != onecard2.answer_text2) ||
                (hintboximages[num-1] != onecard2.answer_image)
            ) {
                front_wronghint(num-1)
            } else {
                // correct hint
                setbtextcolor(id,0xff44cc44.toInt())
                front_gotit()
            }
        } else click_hintsbox()
    }

    fun click_hints1() {
        click_hintsx(1, R.id.card_hints1)
    }

    fun click_hints2() {
        click_hintsx(2, R.id.card_hints2)
    }

    fun click_hints3() {
        click_hintsx(3, R.id.card_hints3)
    }

    fun click_hints4() {
        click_hintsx(4, R.id.card_hints4)
    }

    /**
     * Used by the hint box's don't-know and almost choices: the back will offer only a Next
     * button, which marks the card as almost or missed.
     */
    private fun backcardnext(isalmost: Boolean) {
        isalmost_backcardnext = isalmost
        setvisibility(this, R.id.backcard_gotit, false)
        setvisibility(this, R.id.backcard_gotit2, false)
        setvisibility(this, R.id.backcard_almost, false)
        setvisibility(this, R.id.backcard_missed, false)
        setvisibility(this, R.id.backcard_missed2, false)
        // setbuttonimage2 adds a leading space, so the label is " \n\nNext" with the icon above
        // it.
        setbuttonimage2(
            R.id.backcard_next,
            (if (isalmost) R.drawable.emoticon_almost
            else R.drawable.emoticon_sad_outline),
            "\n\nNext",
            false
        )
        setvisibility(this, R.id.backcard_next, true)
        // -1 dims every wrong hint and starts the show-answer or flip sequence.
        front_wronghint(-1)
    }

    fun click_backcardnext() {
        if (isalmost_backcardnext) click_almost()
        else click_missed()
    }

    // Acts like "click_missed" but just used in this one case
    fun click_hintsdk() {
        // In dimmed mode the first tap only opens the full box.
        if (!ishintbox) {
            click_hintsbox()
            return
        }
        backcardnext(false)
    }

    // Acts like "click_almost" but just used in this one case
    fun click_hintsalmost() {
        if (!ishintbox) {
            click_hintsbox()
            return
        }
        backcardnext(true)
    }

    /**
     * Moves the cursor without marking the card. ishintbox is reset and the card redrawn, but
     * elapsed and isfront are left as they are.
     */
    private fun click_leftbutton() {
        globals.left_cursor()
        onecard = globals.fetchcard_sequence(-1)
        ishintbox = false
        setlayout()
        redrawcard()
    }

    private fun click_rightbutton() {
        globals.right_cursor()
        onecard = globals.fetchcard_sequence(-1)
        ishintbox = false
        setlayout()
        redrawcard()
    }

    /**
     * Fades the answer text in over 100 ms and out over 900 ms, then hides the view and calls cb,
     * about one second in all.
     */
    private fun answer_animation(cb: (() -> Unit), text: String) {
        val tv: TextView = findViewById(R.id.card_answer)
        var anim: ObjectAnimator
        var anim2: ObjectAnimator
        anim = ObjectAnimator.ofFloat(tv, "alpha", 0.0f, 1.0f)
        anim2 = ObjectAnimator.ofFloat(tv, "alpha", 1.0f, 0.0f)
        anim.setInterpolator(AccelerateInterpolator())
        anim2.setInterpolator(DecelerateInterpolator())
        anim.setDuration(100)
        anim2.setDuration(900)

        anim.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                anim2.start()
            }
        })
        anim2.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                tv.setVisibility(View.INVISIBLE)
                cb()
            }
        })
        tv.setText(text)
        tv.setVisibility(View.VISIBLE)
        anim.start()
    }

    /**
     * The same fade pattern as answer_animation for the praise word, with a 400 ms fade-out, so cb
     * runs about half a second after the start.
     */
    private fun good_animation(cb: (() -> Unit), text: String) {
        val tv: TextView = findViewById(R.id.card_good)
        var anim: ObjectAnimator
        var anim2: ObjectAnimator
        anim = ObjectAnimator.ofFloat(tv, "alpha", 0.0f, 1.0f)
        anim2 = ObjectAnimator.ofFloat(tv, "alpha", 1.0f, 0.0f)
        anim.setInterpolator(AccelerateInterpolator())
        anim2.setInterpolator(DecelerateInterpolator())
        anim.setDuration(100)
        anim2.setDuration(400)

        anim.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                anim2.start()
            }
        })
        anim2.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                tv.setVisibility(View.INVISIBLE)
                cb()
            }
        })
        tv.setText(text)
        tv.setVisibility(View.VISIBLE)
        anim.start()
    }

    /**
     * Slides the back side sideways by its own width over 150 ms (dir 1 to the left, -1 to the
     * right), then clears the offset, runs cb and fades the front in from alpha 0 over 150 ms.
     */
    private fun leftright_doslide(cb: (() -> Unit), dir: Int) {
        val ll: LinearLayout = findViewById(R.id.card_full)
        val ll2: LinearLayout = findViewById(R.id.backcard_full)
        val startwidth: Float = ll2.getWidth().toFloat()
        var anim: ObjectAnimator
        var anim2: ObjectAnimator
        anim = ObjectAnimator.ofFloat(ll2, "translationX", 0.0f, -startwidth * dir)
        anim2 = ObjectAnimator.ofFloat(ll, "alpha", 0.0f, 1.0f)
        anim.setInterpolator(AccelerateInterpolator())
        anim2.setInterpolator(DecelerateInterpolator())
        anim.setDuration(150)
        anim2.setDuration(150)

        anim.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                ll2.setTranslationX(0.0f)
                // cb runs while the moved view is still at its end position; the front alpha is
                // set to 0 afterwards so the next card fades in instead of appearing at once.
                cb()
                ll.setAlpha(0.0f)
                anim2.start()
            }
        })
        anim.start()
    }

    /**
     * Both views are the front side: the front slides up (dir 1) or down (dir -1) by its height,
     * is put back, cb loads the next card, and the same view fades in.
     */
    private fun updn_front_doslide(cb: (() -> Unit), dir: Int) {
        val ll: LinearLayout = findViewById(R.id.card_full)
        val ll2: LinearLayout = findViewById(R.id.card_full)
        val startheight: Float = ll2.height.toFloat()
        var anim: ObjectAnimator
        var anim2: ObjectAnimator
        anim = ObjectAnimator.ofFloat(ll2, "translationY", 0.0f, -startheight * dir)
        anim2 = ObjectAnimator.ofFloat(ll, "alpha", 0.0f, 1.0f)
        anim.setInterpolator(AccelerateInterpolator())
        anim2.setInterpolator(DecelerateInterpolator())
        anim.setDuration(150)
        anim2.setDuration(150)

        anim.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                ll2.setTranslationY(0.0f)
                cb()
                ll.setAlpha(0.0f)
                anim2.start()
            }
        })
        anim.start()
    }

    /**
     * The same as updn_front_doslide but the back side slides while the front fades in;
     * translation -height * dir means dir 1 moves up.
     */
    private fun updn_doslide(cb: (() -> Unit), dir: Int) {
        val ll: LinearLayout = findViewById(R.id.card_full)
        val ll2: LinearLayout = findViewById(R.id.backcard_full)
        val startheight: Float = ll2.getHeight().toFloat()
        var anim: ObjectAnimator
        var anim2: ObjectAnimator

        anim = ObjectAnimator.ofFloat(
            ll2,
            "translationY",
            0.0f,
            -startheight * dir
        )
        anim2 = ObjectAnimator.ofFloat(ll, "alpha", 0.0f, 1.0f)
        anim.setInterpolator(AccelerateInterpolator())
        anim2.setInterpolator(DecelerateInterpolator())
        anim.setDuration(150)
        anim2.setDuration(150)
        anim.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                ll2.setTranslationY(0.0f)
                cb()
                ll.setAlpha(0.0f)
                anim2.start()
            }
        })
        anim.start()
    }

    private fun up_front_doslide(cb: (() -> Unit)) {
        updn_front_doslide(cb, 1)
    }

    private fun down_front_doslide(cb: (() -> Unit)) {
        updn_front_doslide(cb, -1)
    }

    private fun up_doslide(cb: (() -> Unit)) {
        updn_doslide(cb, 1)
    }

    private fun down_doslide(cb: (() -> Unit)) {
        updn_doslide(cb, -1)
    }

    private fun left_doslide(cb: (() -> Unit)) {
        leftright_doslide(cb, 1)
    }

    private fun right_doslide(cb: (() -> Unit)) {
        leftright_doslide(cb, -1)
    }

    /**
     * Flips front to back: the front narrows to zero width in 100 ms, is hidden and its scale
     * restored, then the back widens from zero in 100 ms and touches are turned back on.
     */
    private fun dorotation1() {
        val ll: LinearLayout = findViewById(R.id.card_full)
        val ll2: LinearLayout = findViewById(R.id.backcard_full)
        var anim: ObjectAnimator
        var anim2: ObjectAnimator
        anim = ObjectAnimator.ofFloat(
            ll,
            "scaleX",
            1.0f,
            0.0f
        )
        anim2 = ObjectAnimator.ofFloat(
            ll2,
            "scaleX",
            0.0f,
            1.0f
        )
        anim.setInterpolator(DecelerateInterpolator())
        anim2.setInterpolator(AccelerateInterpolator())
        anim.setDuration(100)
        anim2.setDuration(100)
        anim.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                ll.setVisibility(View.GONE)
                // The scale is restored at once so the hidden side is full size the next time it
                // is shown.
                ll.setScaleX(1.0f)
                ll2.setVisibility(View.VISIBLE)
                anim2.start()
            }
        })
        anim2.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                enableinput()
            }
        })
        anim.start()
    }

    /**
     * Flips back to front the same way. hints_redraw runs before the front is shown, so dimming
     * from front_wronghint is undone.
     */
    private fun dorotation2() {
        val ll: LinearLayout = findViewById(R.id.card_full)
        val ll2: LinearLayout = findViewById(R.id.backcard_full)
        var anim: ObjectAnimator
        var anim2: ObjectAnimator
        anim = ObjectAnimator.ofFloat(
            ll2,
            "scaleX",
            1.0f,
            0.0f
        )
        anim2 = ObjectAnimator.ofFloat(
            ll,
            "scaleX",
            0.0f,
            1.0f
        )
        anim.setInterpolator(DecelerateInterpolator())
        anim2.setInterpolator(AccelerateInterpolator())
        anim.setDuration(100)
        anim2.setDuration(100)
        anim.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                ll2.setVisibility(View.GONE)
                ll2.setScaleX(1.0f)
                hints_redraw()
                ll.setVisibility(View.VISIBLE)
                anim2.start()
            }
        })
        anim2.addListener(object : AnimatorListenerAdapter() {
            public override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                enableinput()
            }
        })
        anim.start()
    }

    private fun setdebugstring(s: String) {
        val pv: ProgressView = findViewById(R.id.card_progress)
        pv.setdebugstring(s)
    }

    /**
     * The only place isfront changes outside setupnewcard. Flipping away stops the count; flipping
     * back sets elapsed to 0 but posts no pulse.
     */
    fun click_flipcard() {
        // Stop time counter
        if (isfront) {
            handler.removeCallbacks(pulse)
            isfront = false
            dorotation1()
        } else {
            elapsed = 0
            isfront = true
            dorotation2()
        }
    }

    /**
     * Called after the cursor has moved: fetches the card now at the cursor, resets the per-card
     * state, posts the pulse and redraws. A null card leads redrawcard to finish the activity.
     */
    private fun setupnewcard() {
        onecard =
            globals.fetchcard_sequence(-1)
        ishintbox = false
        elapsed = 0
        isfront = true

        // Setup timer
        if (istimer || autofliptime > 0) handler.postDelayed(pulse, 1000)
        setlayout()
        redrawcard()
    }

    /**
     * The end of every marking path: moves the cursor on, sets up the card there, and turns
     * touches back on.
     */
    private fun forward() {
        globals.right_cursor()
        setupnewcard()
        enableinput()
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore all touches until enableinput clears it.
     */
    private fun disableinput() {
        if (isinputdisabled) return
        isinputdisabled = true
        val win: Window? = getWindow()
        // The window ignores touches while animations run.
        win?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private fun enableinput() {
        if (!isinputdisabled) return
        isinputdisabled = false
        val win: Window? = getWindow()
        win?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * A null card turns touches back on here, because no animation will reach forward. The value
     * from markcard picks a downward or an upward slide; when it is false on the last card,
     * forward runs at once without a slide.
     */
    private fun back_markcard(first: Boolean, second: Boolean) {
        val onecard2: OneCard? = onecard
        if (onecard2 == null) {
            enableinput()
            return
        }
        if (globals.markcard(onecard2, first, second)) {
            down_doslide { ->
                forward()
            }
        } else {
            // Did we just mark the last card?
            if (globals.islastcard_cursor()) {
                forward()
                return
            }
            up_doslide { ->
                forward()
            }
        }
    }

    /**
     * The same as back_markcard, but the slide moves the front side, since the answer was given
     * without flipping.
     */
    private fun front_markcard(first: Boolean, second: Boolean) {
        val onecard2: OneCard? = onecard
        if (onecard2 == null) {
            enableinput()
            return
        }
        if (globals.markcard(onecard2, first, second)) {
            down_front_doslide { ->
                forward()
            }
        } else {
            // Did we just mark the last card?
            if (globals.islastcard_cursor()) {
                forward()
                return
            }
            up_front_doslide { ->
                forward()
            }
        }
    }

    /**
     * The praise word depends on the time since the last redraw: under 2 s gives "Excellent!",
     * under 4 s "Great!", under 8 s "Good!", otherwise "Got it!". An answer after 3.5 s shows
     * "Great!".
     */
    private fun fronttouch_gotit() {
        val diff: Long = System.currentTimeMillis() - redrawtime
        val s: String
        if (diff < 2000) s = "Excellent!"
        else if (diff < 4000) s = "Great!"
        else if (diff < 8000) s = "Good!"
        else s = "Got it!"
        rightinarow++
        if (globals.isnoanimations_option) front_markcard(true, true)
        else good_animation({ -> front_markcard(true, true) }, s)
    }

    /**
     * The four back marks pass these flag pairs to markcard: got it (true, true), almost (true,
     * false), missed (false, false), trash (false, true).
     */
    fun click_gotit() {
        rightinarow++
        back_markcard(true, true)
    }

    fun click_almost() {
        rightinarow = 0
        back_markcard(true, false)
    }

    fun click_missed() {
        rightinarow = 0
        back_markcard(false, false)
    }

    private fun click_trash() {
        rightinarow = 0
        back_markcard(false, true)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens the link in its own task, apart from this activity's.
     */
    private fun followurl(url: String) {
        var intent: Intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    fun click_link1() {
        var onecardlocal: OneCard? = onecard
        if (onecardlocal == null) return
        if (onecardlocal.nwiki == "") return
        // The name is put into the URL as stored, while the label shows the decoded form.
        followurl("https://en.m.wikipedia.org/wiki/" + onecardlocal.nwiki)
    }

    fun click_link2() {
        var onecardlocal: OneCard? = onecard
        if (onecardlocal == null) return
        if (onecardlocal.vwiki == "") return
        followurl("https://en.m.wikipedia.org/wiki/" + onecardlocal.vwiki)
    }

    /**
     * inline with reified T is what lets T::class.java name the target class; the activity is
     * started from this one, with a used only as the intent's context.
     */
    inline fun <reified T> startintent(a: Activity) {
        val intent: Intent = Intent()
        intent.setClass(a, T::class.java)
        startActivity(intent)
    }

    fun click_settings() {
        startintent<Settings>(this)
    }

    /**
     * Has no body, so the calls after resume and after a clock toggle draw nothing.
     */
    private fun clock_redraw() {
    }
}
