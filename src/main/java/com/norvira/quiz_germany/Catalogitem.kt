/*
 * Shows one card, picked by the table id and cursor kept in Globals: a title with an optional
 * answer, an optional zoomable main image, a table of facts and up to two Wikipedia links.
 * onCreate builds the title text and picks the main image, taking the first image from the answer,
 * then the question, then a leading image-only fact. facts_redraw fills the facts table with one
 * of four row layouts per fact. Image fields are semicolon-separated lists, read by position. The
 * main TouchView passes drags and flings on to the surrounding ScrollView.
 */
package com.norvira.quiz_germany

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TextView

class Catalogitem : Activity()
{
  /**
   * Assigned in onCreate before any other method uses it.
   */
  lateinit var globals:Globals
  /**
   * Stays null when Globals has no card for the cursor, and the link handlers and facts_redraw
   * then return early.
   */
  var onecard:OneCard? = null

  /**
   * Text-only fact row.
   */
  private fun addfacta( tl:TableLayout, atext:String )
    {
    var factrow:View
    var tv:TextView

    factrow = LayoutInflater.from(this).
              inflate( R.layout.factrowa, tl, false)

    tv = factrow.findViewById(R.id.factrowa_text)
    tv.text = atext
    tl.addView(factrow)
    } // addfacta()

  /**
   * Passes the image name string unchanged as the "image" extra to Zoomimage.
   */
  private fun showzoomimage( image:String )
    {
    var intent:Intent

    intent = Intent()
    intent.setClass(this,Zoomimage::class.java)
    intent.putExtra( "image",image )
    startActivity(intent)
    } // showzoomimage()

  /**
   * Image-only fact row; rrawlookup returning 0 leaves the layout's own image in place, and
   * tapping opens a zoom only when a zoom name is given.
   */
  private fun addfactb( tl:TableLayout, image:String, zoomimage:String?= null)
    {
    var factrow:View
    var iv:ImageView
    var n:Int

    factrow = LayoutInflater.from(this).
              inflate( R.layout.factrowb, tl, false)

    iv = factrow.findViewById(R.id.factrowb_image)
    n = rrawlookup( image )
    if( n != 0 )
      {
      iv.setImageResource(n)
      }

    if( zoomimage != null )
      {
      iv.setOnClickListener { view -> showzoomimage( zoomimage ) }
      }

    tl.addView(factrow)
    } // addfactb()

  /**
   * Image-and-text fact row, with the same lookup and zoom rules as addfactb.
   */
  private fun addfactc( tl:TableLayout, atext:String, image:String, zoomimage:String?= null)
    {
    var factrow:View
    var iv:ImageView
    var tv:TextView
    var n:Int

    factrow = LayoutInflater.from(this).
              inflate( R.layout.factrowc, tl, false)

    iv = factrow.findViewById(R.id.factrowc_image)
    n = rrawlookup( image )
    if( n != 0 )
      {
      iv.setImageResource(n)
      }

    if( zoomimage != null )
      {
      iv.setOnClickListener { view -> showzoomimage( zoomimage ) }
      }

    tv = factrow.findViewById(R.id.factrowc_text)
    tv.text = atext
    tl.addView(factrow)
    } // addfactc()

  private fun playsound( fn:String )
    {
    var n:Int

    n = rrawlookup( fn )
    if( n == 0 ) return

    // Each tap makes a new MediaPlayer that releases itself when playback ends; a null result from
    // create is skipped by the safe call.
    MediaPlayer.create(this,n)?.run { setOnCompletionListener { it.release() }; start() }
    } // playsound()
  
  /**
   * Text row with a button that plays the named raw sound.
   */
  private fun addfactd( tl:TableLayout, atext:String, audio:String  )
    {
    var factrow:View
    var ib:ImageButton
    var tv:TextView

    factrow = LayoutInflater.from(this).
              inflate( R.layout.factrowd, tl, false)

    ib = factrow.findViewById(R.id.factrowd_imagebutton)
    ib.setOnClickListener { view -> playsound(audio) }

    tv = factrow.findViewById(R.id.factrowd_text)
    tv.text = atext
    tl.addView(factrow)
    } // addfactd()

  // Returns the first fact's image when it may serve as the main image.
  private fun facts_redraw( isfactimageok:Boolean ): String?
    {
    var list:List<String>
    var image:String?
    var tl:TableLayout
    var oc:OneCard?
    var ftb:TextImageAudio
    var firstfact:Int
    var fact_in_table:Int 

    oc = onecard
    if( oc == null )
      {
      setvisibility(this,R.id.catalogitem_facts0,false)
      setvisibility(this,R.id.catalogitem_factstable,false)
      return(null)
      }

    if( oc.facts3.isEmpty() )
      {
      setvisibility(this,R.id.catalogitem_facts0,false)
      setvisibility(this,R.id.catalogitem_factstable,false)
      return(null)
      }

    // With isfactimageok, an image-only first fact is left out of the table and its whole
    // semicolon string is returned for use as the main image.
    image = null
    firstfact = 0
    if( isfactimageok )
      {
      if( oc.facts3[0].text.isEmpty() && oc.facts3[0].image.isNotEmpty() )
        {
        image = oc.facts3[0].image
        firstfact = 1
        }
      }
    
    tl = findViewById(R.id.catalogitem_factstable)
    tl.removeAllViews()
    fact_in_table = 0
    
    for( i in firstfact until oc.facts3.size )
      {
      ftb = oc.facts3[i]
      // Audio takes precedence, so a fact with text, audio and an image gets the audio row and its
      // image is not shown.
      if( ftb.text.isNotEmpty() && ftb.audio.isNotEmpty() )
        {
        addfactd( tl, ftb.text, ftb.audio )
        }
      else if( ftb.text.isNotEmpty() && ftb.image.isEmpty() )
        {
        addfacta( tl, ftb.text )
        }
      else if( ftb.text.isEmpty() && ftb.image.isNotEmpty() )
        {
        // For "a;b;c" the row shows a and zooms to c. With fewer than three parts there is no
        // zoom, and part 1 is not used here.
        list = ftb.image.split(";")
        if( list.size < 3 )
          addfactb( tl, list[0] )
        else
          addfactb( tl, list[0], list[2] )
        }
      else if( ftb.text.isNotEmpty() && ftb.image.isNotEmpty() )
        {
        list = ftb.image.split(";")

        if( list.size < 3 )
          addfactc( tl, ftb.text, list[0] )
        else
          addfactc( tl, ftb.text, list[0], list[2] )
        }
      // Counts each visited fact whether or not a branch added a row.
      fact_in_table++
      }

    // Zero when there are no facts past the one taken as the main image, e.g. a card whose single
    // fact is image-only.
    if( fact_in_table == 0 )
      {
      setvisibility(this,R.id.catalogitem_facts0,false)
      setvisibility(this,R.id.catalogitem_factstable,false)
      }
    else
      {
      settvtext(this,R.id.catalogitem_facts0,"Facts")
      setvisibility(this,R.id.catalogitem_facts0,true)

      tl.invalidate()
      tl.requestLayout()
      tl.setVisibility(View.VISIBLE)
      }

    return( image )
    } // facts_redraw()
  
  override fun onCreate(savedInstanceState:Bundle?)
    {
      var oc:OneCard?
      var cursor:Int
      var tableid:Int
      var title:String
      var answer:String
      var maintouch:String
      var mainbackground:String
      var imagelist:List<String>
      var factimage:String?

      var maintouchborder:Int

      super.onCreate(savedInstanceState)

      globals = (applicationContext as Globalcontainer).fetchglobals()
      
      setTitle( "NorviRa: Germany" )
      
      setContentView( R.layout.catalogitem )      
      
      setviewclick(this,R.id.catalogitem_exit,{ click_exitbutton() })

      setviewclick(this,R.id.catalogitem_link1,{ click_link1() })
      setviewclick(this,R.id.catalogitem_link2,{ click_link2() })

      cursor  = globals.cursor_catalog
      tableid = globals.tableid_catalog
      // The card comes from positions held in Globals, so this screen shows whatever Catalog
      // stored there last.
      oc      = globals.fetchcard( tableid, cursor )

      onecard = oc
      // Without a card the screen keeps its layout defaults and nothing below runs.
      if( oc == null ) return

      title   = oc.question_text
      answer  = ""
      // With both question and answer, the title becomes "question ?" and the answer gets its own
      // line. With only an answer, the answer becomes the title and the answer line is hidden.
      if( oc.answer_text.isNotEmpty() )
        {
        if( title.isNotEmpty() )
          {
          title  = title + " ?"
          answer = oc.answer_text
          }
        else
          {
          title = oc.answer_text
          }
        }
      
      maintouch=""
      maintouchborder = 0
      mainbackground=""
      
      if( oc.answer_image.isNotEmpty() )
        {
        maintouch = oc.answer_image
        mainbackground = oc.answer_background
        maintouchborder = oc.valueflags
        // An image from the card itself is used, so the facts table keeps every fact.
        facts_redraw( false )
        }
      else if( oc.question_image.isNotEmpty() )
        {
        maintouch = oc.question_image
        mainbackground = oc.question_background
        maintouchborder = oc.nameflags
        facts_redraw( false )
        }
      else
        {
        factimage = facts_redraw( true )
        if( factimage != null )
          {
          // "x;y" gives main image x on background y; "a;b;c;d" gives c on d, the zoom image and
          // its background.
          imagelist = factimage.split(";")
          if( imagelist.size < 3 )
            {
            maintouch = imagelist[0]
            if( imagelist.size > 1 ) mainbackground = imagelist[1]
            }
          else
            {
            maintouch = imagelist[2]
            if( imagelist.size > 3 ) mainbackground = imagelist[3]
            }
          }
        // Fact images never get the card border.
        maintouchborder = 0
        }

      settvtext( this, R.id.catalogitem_title, title )
      if( answer.isEmpty() )
        {
        setvisibility( this, R.id.catalogitem_answer, false )
        }
      else
        {      
        settvtext( this, R.id.catalogitem_answer, answer )
        setvisibility( this, R.id.catalogitem_answer, true )
        }

      if( maintouch.isNotEmpty() )
        {
        var d1:Int
        var d2:Int
        
        d1 = rrawlookup( maintouch )
        d2 = rrawlookup( mainbackground )
        
        setuptouchview()

        // A found background makes a composited bitmap; otherwise the drawable is set directly.
        if( d2 != 0 )
          {
          settouchimage2( R.id.catalogitem_maintouch, d1, d2, true )
          }
        else
          {
          settouchimage( R.id.catalogitem_maintouch, d1, true )
          }

        // The border follows the BORDERS_FLAG_CARD bit of valueflags or nameflags, whichever
        // matches the chosen image.
        settouchborder( R.id.catalogitem_maintouch, (maintouchborder and BORDERS_FLAG_CARD) != 0 )
        setvisibility( this, R.id.catalogitem_maintouch, true )
        }
      else
        {
        setvisibility( this, R.id.catalogitem_maintouch, false )
        }
      
      links_redraw(oc)
      
      underline_settvtext(this,R.id.catalogitem_link1,true)
      underline_settvtext(this,R.id.catalogitem_link2,true)
      underline_settvtext(this,R.id.catalogitem_facts0,true)
    } // onCreate()

  private fun links_redraw( c:OneCard )
    {
    if( c.nwiki.isEmpty() )
      {
      setvisibility(this,R.id.catalogitem_link1,false)
      settvtext( this, R.id.catalogitem_link1, "")
      }
    else
      {
      // The label shows the percent-decoded page name, while click_link1 puts the raw nwiki value
      // into the URL.
      settvtext( this, R.id.catalogitem_link1, "Wikipedia: ${percentdecode(c.nwiki)}")
      setvisibility(this,R.id.catalogitem_link1,true)
      }

    if( c.vwiki.isEmpty() )
      {
      setvisibility(this,R.id.catalogitem_link2,false)
      settvtext( this, R.id.catalogitem_link2, "")
      }
    else
      {
      settvtext( this, R.id.catalogitem_link2, "Wikipedia: ${percentdecode(c.vwiki)}")
      setvisibility(this,R.id.catalogitem_link2,true)
      }
    } // links_redraw()

  private fun followurl( url:String )
    {
    var intent:Intent
    
    // Hands the URL to any app that handles ACTION_VIEW, such as a browser.
    intent = Intent(Intent.ACTION_VIEW,Uri.parse(url))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
    } // followurl()

  fun click_link1()
    {
      var c:OneCard?

      c = onecard
      if( c == null ) return
      if( c.nwiki.isEmpty() ) return
      
    followurl( "https://en.m.wikipedia.org/wiki/${c.nwiki}" )
    } // click_link1()
  
  fun click_link2()
    {
      var c:OneCard?

      c = onecard
      if( c == null ) return
      if( c.vwiki.isEmpty() ) return
      
    followurl( "https://en.m.wikipedia.org/wiki/${c.vwiki}" )
    } // click_link2()

  private fun setuptouchview()
    {
    val touchView:TouchView = findViewById( R.id.catalogitem_maintouch )
    val scrollView = findViewById<ScrollView>( R.id.catalogitem_mainscroll )
    val scrollFull = findViewById<LinearLayout>( R.id.catalogitem_full )
    val titleView = findViewById<TextView>( R.id.catalogitem_title )

    // Drags on the image scroll the page by the same offsets, flings pass the negated velocity to
    // the ScrollView, and both tap callbacks do nothing.
    touchView.setListener(scrollView, scrollFull, titleView, null, null, object : TouchView.Listener
      {
      override fun onScroll (dx: Float, dy: Float)
        {
        scrollView.smoothScrollBy(dx.toInt(), dy.toInt())
        }

      override fun onFling(vy: Float)
        {
        scrollView.fling(-vy.toInt())
        }

      override fun onTapUp(x: Float, y: Float) { }
      override fun onOutsideTapUp() { }
      })
    } // setuptouchview()

  private fun settouchimage( id: Int, drawid: Int, isreset: Boolean )
    {
    val touchView = findViewById<TouchView>(id)
    val drawable = resources.getDrawable(drawid)
    touchView.setImageDrawable(drawable, isreset)
    } // settouchimage()

  /**
   * Both drawables are bounded to the foreground's intrinsic size, e.g. 200x100, so the background
   * is stretched to 200x100 and drawn first, with the foreground drawn over it into one ARGB_8888
   * bitmap.
   */
  private fun settouchimage2(id: Int, drawid: Int, bgdrawid: Int, isreset: Boolean)
    {
    val touchView = findViewById<TouchView>(id)
    val drawable = resources.getDrawable(drawid)
    val bgDrawable = resources.getDrawable(bgdrawid)
    val dw = drawable.intrinsicWidth
    val dh = drawable.intrinsicHeight
    drawable.setBounds(0, 0, dw, dh)
    bgDrawable.setBounds(0, 0, dw, dh)
    val bitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    bgDrawable.draw(canvas)
    drawable.draw(canvas)
    touchView.setImageBitmap(bitmap, isreset)
    } // settouchimage2()

  private fun settouchborder(id: Int, isborder: Boolean)
    {
    val touchView = findViewById<TouchView>(id)
    touchView.setborder(isborder)
    } // settouchborder()

  override fun onResume()
    {
    super.onResume()
    }
  
  override fun onPause()
    {
    super.onPause()
    }

  /**
   * Android calls this only for configuration changes the activity is declared to handle itself.
   * The null check covers a layout without the touch view.
   */
  override fun onConfigurationChanged(config: Configuration)
    {
    super.onConfigurationChanged(config)

    val view = findViewById<TouchView>( R.id.catalogitem_maintouch )
    if( view != null ) view.checkOrientation()
    }

  //------------------------------- Top Row ---------------------------------

  fun click_exitbutton()
    {
      finish()
    }
  
} // Catalogitem
