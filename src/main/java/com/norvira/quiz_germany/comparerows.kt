/*
 * Orders catalogrow values: rows with a non-null sorter come first and compare by sorter alone,
 * and the rest compare by abcd, then one and two, with group 2 comparing two first.
 */
package com.norvira.quiz_germany

class comparerows {
    companion object : Comparator<catalogrow> {
        override fun compare(a: catalogrow, b: catalogrow): Int {
            //Sorter overrides other elements.
            if (a.sorter != null) {
                if (b.sorter != null) {
                    // Equal sorters return 0 here, so one and two are never consulted for rows
                    // that both have a sorter.
                    return if (a.sorter < b.sorter) (-1)
                    else if (a.sorter > b.sorter) (+1)
                    else (0)
                } else {
                    return -1
                }
            } else {
                if (b.sorter != null) {
                    return +1
                }
            }

            if (a.abcd < b.abcd) return (-1)
            if (a.abcd > b.abcd) return (+1)
            // An abcd outside 0 to 3 matches no branch and falls through to 0, so such rows with
            // equal abcd compare as equal.
            when (a.abcd) {
                //Within the same abcd group, order by one then two,
                //except group 2 which orders by two then one.
                0 -> {
                    if (a.one < b.one) return (-1)
                    if (a.one > b.one) return (+1)
                    if (a.two < b.two) return (-1)
                    if (a.two > b.two) return (+1)
                }
                1 -> {
                    if (a.one < b.one) return (-1)
                    if (a.one > b.one) return (+1)
                    if (a.two < b.two) return (-1)
                    if (a.two > b.two) return (+1)
                }
                2 -> {
                    // Example: in group 2, two=1, one=9 sorts before two=2, one=0; groups 0, 1 and
                    // 3 give the reverse order.
                    if (a.two < b.two) return (-1)
                    if (a.two > b.two) return (+1)
                    if (a.one < b.one) return (-1)
                    if (a.one > b.one) return (+1)
                }
                3 -> {
                    if (a.one < b.one) return (-1)
                    if (a.one > b.one) return (+1)
                    if (a.two < b.two) return (-1)
                    if (a.two > b.two) return (+1)
                }
            }
            //Rows with equal keys compare as equal.
            return 0
        }
    }
}
