/*
 * Lists catalog rows and opens the detail screen for the one clicked. A row click turns its view
 * id into a catalog id and stores it in the shared Globals. It then starts Catalogitem, which
 * reads its card position back from Globals, not from the intent.
 */
package com.norvira.quiz_germany

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

class Catalog : Activity()
{
  lateinit var globals:Globals

  override fun onCreate(savedInstanceState:Bundle?)
    {
      super.onCreate(savedInstanceState)

      globals = (applicationContext as Globalcontainer).fetchglobals()

      setTitle( "NorviRa: Germany" )
      
      setContentView( R.layout.catalog )      
      
      setviewclick(this,R.id.catalog_exit,{ click_exitbutton() })
    }

  inline fun<reified T : Any> startintent(a:Activity)
    {
    var intent:Intent

    intent = Intent()
    intent.setClass(a,T::class.java)
    startActivity(intent)
    }

  private fun click_row(cid:Int)
    {
    var intent:Intent

    globals.set_catalogcursor( 808,cid )

    intent = Intent()
    intent.setClass(this,Catalogitem::class.java)
    startActivity(intent)
    }
  
  fun click_tablerow( v:View )
    {
    var id:Int
    var cid:Int
    
    id = v.id
    // Only views whose ids lie strictly between the table layout and the exit button count as
    // rows.
    if( id <= R.id.catalog_tablelayout ) return
    if( id >= R.id.catalog_exit ) return

    // row ids follow each other, so the offset from the first one is the catalog id
    cid  = id - R.id.catalog_tablelayout
    // For example, a view id three above the table layout gives cid 3, which is dropped when
    // get_highestcid(808) returns less than 3.
    if( cid > globals.get_highestcid( 808 ) ) return

    click_row( cid )
    } // click_tablerow()

  override fun onResume()
    {
    super.onResume()
    }
  
  override fun onPause()
    {
      super.onPause()
    }

  //------------------------------- Top Row ---------------------------------

  fun click_exitbutton()
    {
      finish()
    }
}
