/*
 * Holds one quiz card, identified by tid and cid, and fills it from a compact JSON object whose
 * short keys map to question, answer, wiki, shadow pointer, hint, fact, flag and catalog fields.
 * The fields carry data only after loadfromjson runs. Missing string keys leave empty strings,
 * except catalog_sorter, which becomes null, and missing flags stay 0. print and its two array
 * helpers dump the main fields to standard output.
 */
package com.norvira.quiz_germany

import org.json.JSONArray
import org.json.JSONObject

class OneCard(val tid:Int, val cid:Int) {

    var question_text = ""
    var question_image = ""
    var question_background = ""
    var answer_text = ""
    var answer_text2 = ""
    var answer_image = ""
    var answer_mask = ""
    var answer_background = ""
    var nwiki = ""
    var vwiki = ""
    var shadowptr = ""
    var tid_shadow = 0
    var cid_shadow = 0
    var hints2: Array<TextImage> = arrayOf()
    var facts3: Array<TextImageAudio> = arrayOf()
    var nameflags = 0
    var hintflags = 0
    var valueflags = 0

    var catalog_qtext = ""
    var catalog_qicon = ""
    var catalog_atext = ""
    var catalog_aicon = ""
    var catalog_sorter:String? = ""

    fun loadfromjson(j:String) {

        val jObject = JSONObject(j)
        val rc = jObject.optString("rc", "")
        // A non-empty "rc" sets both the question image and the answer background, so "r" and "c"
        // are then ignored.
        if (rc!="") {
            question_image = rc
            answer_background = rc
        } else {
            question_image = jObject.optString("r", "")
            answer_background = jObject.optString("c", "")
        }
        question_text = jObject.optString("q", "")
        question_background = jObject.optString("s", "")

        answer_text = jObject.optString("a", "")
        answer_text2 = jObject.optString("a2", "")
        answer_image = jObject.optString("b", "")
        answer_mask = jObject.optString("m", "")

        nwiki = jObject.optString("n", "")
        vwiki = jObject.optString("v", "")
        shadowptr = jObject.optString("p", "")
        // shadow pointer has the form "tid.cid"
        if (shadowptr.isNotEmpty()) {
            // For "12.34" this gives tid_shadow 12 and cid_shadow 34. A pointer without a dot, or
            // with non-numeric parts, throws here.
            val ar = shadowptr.split(".")
            tid_shadow = ar[0].toInt()
            cid_shadow = ar[1].toInt()
        }

        // hints are stored as flat text/image pairs
        val hints2Array = jObject.optJSONArray("h")
        if (hints2Array != null) {
            // Integer division drops an unpaired trailing entry, so a 5-element array yields 2
            // hints.
            hints2 = Array(hints2Array.length() / 2, { i ->
                TextImage(
                    hints2Array.getString(i * 2),
                    hints2Array.getString(i * 2 + 1)
                )
            })
        }

        // facts are stored as flat text/image/audio triples
        val facts2Array = jObject.optJSONArray("f")
        if (facts2Array != null) {
            // A 7-element array likewise yields 2 facts and ignores the last element.
            facts3 = Array(facts2Array.length() / 3, { i ->
                TextImageAudio(
                    facts2Array.getString(i * 3),
                    facts2Array.getString(i * 3 + 1),
                    facts2Array.getString(i * 3 + 2)
                )
            })
        }

        nameflags = jObject.optInt("fn", 0)
        valueflags = jObject.optInt("fv", 0)
        hintflags = jObject.optInt("fh", 0)

        catalog_qtext = jObject.optString("w", "")
        catalog_qicon = jObject.optString("x", "")
        catalog_atext = jObject.optString("y", "")
        catalog_aicon = jObject.optString("z", "")
        catalog_sorter = jObject.optString("cs", "")
        // An empty or missing "cs" ends up as null rather than an empty string.
        if (catalog_sorter == "") catalog_sorter = null

    }

    fun printarray2(n:String, a:Array<TextImage>) {
        print("\t $n ["); a.forEach {print(" ('${it.text}','${it.image}'),") }; println(" ]")
    }

    fun printarray3(n:String, a:Array<TextImageAudio>) {
        print("\t $n ["); a.forEach {print(" ('${it.text}','${it.image}','${it.audio}'),") }; println(" ]")
    }

    /**
     * Shows only the ids, the question and answer text, the wiki fields, the facts and the hints,
     * and leaves out images, masks and flags.
     */
    fun print() {
        println("OneCard tid:$tid, cid:$cid")
        println("\t question_text: $question_text")
        println("\t answer_text: $answer_text")
        println("\t nwiki: $nwiki")
        println("\t vwiki: $vwiki")
        printarray3("facts3", facts3)
        printarray2("hints2",hints2)
    }

}
