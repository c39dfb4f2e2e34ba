/*
 * Lists the cards of the quiz chosen in Globals as a numbered table, where tapping a row opens
 * Catalogitem for that card. onCreate looks up the quiz from globals.quizindex_option, and
 * onResume builds the layout once, guarded by islayoutdirty. addrows collects catalogrow entries
 * from every table of the quiz, sorts them with comparerows and passes each one to one of four row
 * builders. The builder is chosen by whether the question and the answer are text or an icon. A
 * row click stores the table and card id as the catalog cursor in Globals before starting the item
 * screen.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

class Catalogquiz : Activity() {

  lateinit var globals : Globals
  var quiz : Quiz? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    globals = (applicationContext as Globalcontainer).fetchglobals()
    quiz = null
    val o = globals.quizindex_option
    // A negative index means no quiz is selected, so quiz stays null and addrows adds no rows.
    if(o >= 0) quiz = globals.quizes.list[o]
    setTitle("Sample Studio: Germany")
    // Makes the next onResume inflate and fill the table, so rows are built once per activity
    // instance.
    islayoutdirty = true
  }

  /**
   * Starts activity T from context a with an explicit class intent; reified T lets T::class.java
   * resolve at each call site.
   */
  inline fun <reified T> startintent(a: Activity) {
    var i = Intent()
    i.setClass(a, T::class.java)
    startActivity(i)
  }

  override fun onResume() {
    super.onResume()
    // Only the first resume after onCreate rebuilds, so coming back from Catalogitem keeps the
    // rows already shown.
    if (islayoutdirty){
      setContentView(R.layout.catalogquiz)
      addrows()
      setviewclick(this,R.id.catalogquiz_exit, fun() { return click_exitbutton() })
      islayoutdirty = false
    }
  }

  override fun onPause() {
    super.onPause()
  }

  internal fun click_exitbutton() {
    finish()
  }

  private fun click_row(tid : Int, cid: Int) {
    // The table and card id go into the shared Globals before Catalogitem is started.
    globals.set_catalogcursor(tid, cid)
    val i = Intent()
    i.setClass(this, Catalogitem::class.java)
    startActivity(i)
  }

  /**
   * Row for a text question with a text answer, showing the 1-based position followed by both
   * strings.
   */
  private fun addrowa(tl: TableLayout, count: Int, crow: catalogrow) {
    val rowView = LayoutInflater.from(this).inflate(R.layout.catalogrowa, tl, false)
    rowView.findViewById<TextView>(R.id.catalogrowa_index).setText("" + count + ".")
    rowView.findViewById<TextView>(R.id.catalogrowa_text1).setText(crow.one )
    rowView.findViewById<TextView>(R.id.catalogrowa_text2).setText(crow.two )
    rowView.findViewById<TableRow>(R.id.catalogrowa_row).setOnClickListener {
      click_row(crow.tid, crow.cid) }
    tl.addView(rowView)
  }

  private fun addrowb(tl: TableLayout, count: Int, crow: catalogrow) {
    val rowView = LayoutInflater.from(this).inflate(R.layout.catalogrowb, tl, false)
    rowView.findViewById<TextView>(R.id.catalogrowb_index).setText("" + count + ".")
    rowView.findViewById<TextView>(R.id.catalogrowb_text).setText(crow.one )
    // crow.two holds an icon name here; a lookup result of 0 leaves the ImageView without an
    // image.
    val argimage = rrawlookup(crow.two)
    var vimage = rowView.findViewById<ImageView>(R.id.catalogrowb_image)
    if(argimage != 0)(vimage).setImageResource(argimage)
    rowView.findViewById<TableRow>(R.id.catalogrowb_row).setOnClickListener {
      click_row(crow.tid, crow.cid)  }
    tl.addView(rowView)
  }

  /**
   * Icon question with a text answer: for abcd 2, addrows put the icon name in crow.one and the
   * text in crow.two, the reverse of addrowb.
   */
  private fun addrowc(tl: TableLayout, count: Int, crow: catalogrow) {
    val rowView = LayoutInflater.from(this).inflate(R.layout.catalogrowc, tl, false)
    rowView.findViewById<TextView>(R.id.catalogrowc_index).setText("" + count + ".")
    val argimage = rrawlookup(crow.one)
    var vimage = rowView.findViewById<ImageView>(R.id.catalogrowc_image)
    if(argimage != 0)(vimage).setImageResource(argimage)
    rowView.findViewById<TextView>(R.id.catalogrowc_text).setText(crow.two )
    rowView.findViewById<TableRow>(R.id.catalogrowc_row).setOnClickListener {
      click_row(crow.tid, crow.cid)  }
    tl.addView(rowView)
  }

  /**
   * Both sides are icons, and each ImageView is set only when its own lookup returns a nonzero id.
   */
  private fun addrowd(tl: TableLayout, count: Int, crow: catalogrow) {
    val rowView = LayoutInflater.from(this).inflate(R.layout.catalogrowd, tl, false)
    rowView.findViewById<TextView>(R.id.catalogrowd_index).setText("" + count + ".")
    var argimage = rrawlookup(crow.one)
    var vimage = rowView.findViewById<ImageView>(R.id.catalogrowd_image1)
    if(argimage != 0)(vimage).setImageResource(argimage)
    argimage = rrawlookup(crow.two)
    vimage = rowView.findViewById<ImageView>(R.id.catalogrowd_image2)
    if(argimage != 0)vimage.setImageResource(argimage)
    rowView.findViewById<TableRow>(R.id.catalogrowd_row).setOnClickListener {
      click_row(crow.tid, crow.cid)  }
    tl.addView(rowView)
  }

 private fun addrows() {
    val  tl = findViewById<TableLayout>(R.id.catalogquiz_tablelayout)
    val q = quiz  //local copy for smart cast
    if (q == null)return
    var ll=ArrayList<catalogrow>()
    val utc = uniquetexticon()
    val isreview = q.isreview
    for (tid in q.tidlist) {
      val ch = globals.get_highestcid(tid)
      // Card ids run from 1 to highest; get_highestcid returns -1 for an unknown table, which
      // makes this range empty.
      for (cid in 1..ch) {
        val c = globals.fetchcard(tid,cid)
        if (c == null) continue
        // In a review quiz, only cards flagged as missed in the current run are listed.
        if (isreview && !globals.ismissed_run(tid, cid)) continue
        // The first matching branch wins, so text takes precedence over an icon on the same side,
        // and a card with no complete pair is left out. abcd 0 to 3 later selects addrowa to
        // addrowd.
        if(c.catalog_qtext.isNotEmpty() && c.catalog_atext.isNotEmpty()){
          ll.add(catalogrow(0, c.catalog_qtext, c.catalog_atext,  c.catalog_sorter, tid, cid))
        }
        else if(c.catalog_qtext.isNotEmpty() && c.catalog_aicon.isNotEmpty()){
          // Icon rows are added only when utc.isdupe is false; it always gets the text first and
          // the icon second, whichever side holds the icon.
          if(!utc.isdupe(c.catalog_qtext,c.catalog_aicon))
          {
            ll.add(catalogrow(1, c.catalog_qtext, c.catalog_aicon,  c.catalog_sorter,tid, cid))
          }
        }
        else if(c.catalog_qicon.isNotEmpty() && c.catalog_atext.isNotEmpty()){
          if(!utc.isdupe(c.catalog_atext,c.catalog_qicon))
          {
            ll.add(catalogrow(2, c.catalog_qicon, c.catalog_atext,  c.catalog_sorter, tid, cid))
          }
        }
        else if(c.catalog_qicon.isNotEmpty() && c.catalog_aicon.isNotEmpty()){
          ll.add(catalogrow(3, c.catalog_qicon, c.catalog_aicon,  c.catalog_sorter,tid, cid))
        }
      }
    }
    // Sorting happens before numbering, so the shown index is the sorted position, starting at 1.
    ll.sortWith(comparerows)
    var count = 0
    ll.forEach { aa -> count++; when(aa.abcd){
      0 -> addrowa(tl, count, aa)
      1 -> addrowb(tl, count, aa)
      2 -> addrowc(tl, count, aa)
      3 -> addrowd(tl, count, aa)
    } }
    tl.invalidate()
    tl.requestLayout()
    tl.visibility = View.VISIBLE
  }

  var islayoutdirty : Boolean = true
}
