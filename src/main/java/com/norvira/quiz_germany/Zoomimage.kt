package com.norvira.quiz_germany

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class Zoomimage : Activity() {
    lateinit var globals: Globals
    var isactive = false
    var touchmap: TouchMap? = null
    val handler = Handler(Looper.getMainLooper()) // initialize before onCreate
    
    var title: String = ""
    var touchfile: String = ""
    var imagefile: String = ""
    var backgroundfile: String = ""

    // ----- Use a pulse to update the overlays -----
    
    val pulse = object: Runnable { override fun run() {onpulse()} }

    /**
     * The empty string takes the no-overlay branch with reset false, unlike the null passed from
     * onCreate and onResume.
     */
    private fun onpulse() {
        if (!isactive) return
        setupimages("")
    }
    
    /**
     * fn names a raw resource, and a name that does not resolve is ignored.
     */
    private fun playsound(fn: String) {
        val drawid = rrawlookup(fn)
        if (drawid == 0) return
        // create returns null if the resource cannot be prepared; a player is released once done.
        MediaPlayer.create(this, drawid)?.run { setOnCompletionListener { it.release() }; start() }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The application context must be a Globalcontainer; otherwise this cast throws.
        globals = (applicationContext as Globalcontainer).fetchglobals()
        setTitle("Example Studio: Germany")
        
        // Without extras, all four names stay empty.
        val extras = intent.extras
        if (extras != null) {
            this.title = extras.getString("title") ?: ""
            
            touchfile = extras.getString("touchmap") ?: ""
            
            imagefile = extras.getString("image") ?: ""
            
            backgroundfile = extras.getString("background") ?: ""
        }
        
        setContentView(R.layout.zoomimage)
        
        setviewclick(this, R.id.zoomimage_exit, {click_exitbutton()})
        
        // Initialize the touchmap.
        
        if (touchfile.length != 0) {
            // If the touch map name does not resolve, touchmap stays null and taps do nothing.
            val tid = rrawlookup(touchfile)
            if (tid != 0) {
                val touchmap = TouchMap()
                val stream = resources.openRawResource(tid)
                // use closes the raw stream after reading it whole. A true result is treated as
                // failure, which keeps the title and image taken from the extras.
                val e = touchmap.loadfromdata(stream.use { it.readBytes() })
                if (!e) {
                    this.touchmap = touchmap
                    this.title = touchmap.title
                    this.imagefile = touchmap.backdrop
                }
            }
        }

        // An empty title hides the title view instead of showing a blank line.
        if (title.length == 0) {
            setvisibility(this, R.id.zoomimage_title, false)
        } else {
            settvtext(this, R.id.zoomimage_title, title)
        }
        
        setuptouchview()
        setupimages(null)
    }
    
    // ----- The overlay in front of the image -----
    
    private fun setupimages(overlay: String?) {
        // A non-empty overlay is drawn on top of imagefile, or shown alone if the image does not
        // resolve; in both cases reset is false.
        if ((overlay != null) && (overlay.length != 0)) {
            val ovid = rrawlookup(overlay)
            val imid = rrawlookup(imagefile)
            if ((ovid != 0) && (imid != 0)) {
                settouchimage2(R.id.zoomimage_maintouch, ovid, imid, false)
            } else if (ovid != 0) {
                settouchimage(R.id.zoomimage_maintouch, ovid, false)
            }
        } else {
            // null, from onCreate and onResume, asks the view to reset; the pulse's empty string
            // does not. With both image and background resolved, the image is composed over the
            // background.
            val reset = (overlay == null)
            val imid = rrawlookup(imagefile)
            val bgid = rrawlookup(backgroundfile)
            if ((imid != 0) && (bgid != 0)) {
                settouchimage2(R.id.zoomimage_maintouch, imid, bgid, reset)
            } else if (imid != 0) {
                settouchimage(R.id.zoomimage_maintouch, imid, reset)
            }
        }
    }
    
    // ----- The touch viewer -----

    private fun setuptouchview() {
        val tv = findViewById<TouchView>(R.id.zoomimage_maintouch)!!
        tv.setautosize(false)
        
        val fullview = findViewById<LinearLayout>(R.id.zoomimage_full)!!
        val titleview = findViewById<TextView>(R.id.zoomimage_title)!!
        val exitview = findViewById<TextView>(R.id.zoomimage_exit)!!
        val scrollview: ScrollView? = null
        val tv_listener = object: TouchView.Listener {
            override fun onTapUp(x: Float, y: Float) {
                // Taps are ignored until a touch map has loaded, and also when the point hits no
                // entry.
                val touchmap = touchmap ?: return
                val touchitem = touchmap.gettouchentry(x, y) ?: return
                val overlay = touchitem.overlay
                if (overlay.length != 0) {
                    // Removing a pending pulse first restarts the one-second timer, so each new
                    // tap keeps its overlay visible for a full second.
                    handler.removeCallbacks(pulse)
                    setupimages(overlay)
                    handler.postDelayed(pulse, 1000L)
                }
                val action = touchitem.action
                if (action.length != 0) {
                    if (action.startsWith("audio://")) {
                        val n = "audio://".length
                        val soundfile = action.substring(n)
                        playsound(soundfile)
                    }
                }
            }
            override fun onScroll(dx: Float, dy: Float) {}
            override fun onFling(vy: Float) {}
            override fun onOutsideTapUp() {}
        }
        tv.setListener(scrollview, fullview, titleview, null, exitview, tv_listener)
    }

    private fun settouchimage(id: Int, drawid: Int, reset: Boolean) {
        val tv = findViewById<TouchView>(id)!!
        tv.setImageDrawable(resources.getDrawable(drawid), reset)
    }
    
    /**
     * Composes two drawables into one bitmap sized to the layer's intrinsic size. The bottom
     * drawable is stretched to those bounds and painted first, so the layer sits on top.
     */
    private fun settouchimage2(id: Int, layerid: Int, bottomid: Int, reset: Boolean) {
        val tv = findViewById<TouchView>(id)!!
        val layer = resources.getDrawable(layerid)
        val bottom = resources.getDrawable(bottomid)
        val w = layer.getIntrinsicWidth()
        val h = layer.getIntrinsicHeight()
        layer.setBounds(0, 0, w, h)
        bottom.setBounds(0, 0, w, h)
        // ARGB_8888 keeps the layer's transparency, so the bottom shows through wherever the layer
        // is clear.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        bottom.draw(canvas)
        layer.draw(canvas)
        tv.setImageBitmap(bmp, reset)
    }

    private fun settouchborder(id: Int, b: Boolean) {
        val tv = findViewById<TouchView>(id)!!
        tv.setborder(b)
    }

    // ----- Match the events -----

    override fun onResume() {
        super.onResume()
        // Redraws the base image with reset before pulses are enabled again, which also removes
        // any overlay left from before the pause.
        setupimages(null)
        isactive = true
    }
    
    override fun onPause() {
        super.onPause()
        // Dropping queued pulses stops the callback from running while the activity is paused; any
        // overlay stays visible until onResume redraws.
        handler.removeCallbacks(pulse)
        isactive = false
    }
    
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        
        // The nullable lookup lets this run even if the view is absent.
        val tv = findViewById<TouchView?>(R.id.zoomimage_maintouch)
        tv?.checkOrientation()
    }
    
    // ----- User events -----
    
    private fun click_exitbutton() {
        finish()
    }
}
