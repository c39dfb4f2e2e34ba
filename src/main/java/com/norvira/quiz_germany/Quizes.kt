package com.norvira.quiz_germany

class Quizes {
    val list = mutableListOf<Quiz>()

    val byuid = mutableMapOf<Int, Quiz>()

    fun add(q : Quiz) {
        list.add(q)
        // A duplicate uid replaces the map entry but stays in the list twice.
        byuid[q.uid] = q
        return
    }

    fun reset() {
        for (q in list) {
            q.reset()
        }
    }

    fun getbyuid(uid: Int): Quiz? {
        return byuid[uid]
    }

    // for saving a Quizes as a String
    fun getStats() : String {
        val sl = mutableListOf<String>()
        for (q in list) {

            sl.add(q.uid.toString())
            sl.add(q.getStats())
        }
        return sl.joinToString(";")
    }

    fun loadStats(s : String?) {
        if (s == null) return
        val sl = s.split(";")
        var i = 0
        // Reads pairs. A trailing unpaired field is skipped, and uids not currently known are
        // ignored.
        while (i < sl.size - 1) {
            val q = byuid[sl[i].toInt()]
            if (q != null) {
                q.loadStats(sl[i+1])
            }
            i += 2
        }
    }

    fun  getquizindexbyuid(uid: Int): Int {
        // given a uid return the index
        // -1 = NO or does NOT exist
        if (uid < 0) return uid // special case, return NO/no-more
        var i = 0
        for (q in list) {
            if (q.uid == uid) {
                return i
            }
            ++i
        }
        return -1 // does not exist
    }

    fun getquizuidbyindex(i: Int) : Int {
        // given the index into list, return the uid
        if (i < 0) {
            // Negative indexes are passed through as sentinels, mirroring getquizindexbyuid.
            return i    // special case, return NO/no more
        } else if (i >= list.size) {
            return -1   // non-existant
        } else {
            return list[i].uid
        }
    }
}
