package com.norvira.quiz_germany

/**
 * One touchable area of a touch map: a rectangle given as fractions of the image, the image drawn
 * over the backdrop when it is tapped, and an action such as "audio://NAME".
 */
class TouchMapEntry(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val overlay: String,
    val action: String
)

/**
 * A touch map read from a text file: the title on the first line, the backdrop image on the
 * second, then one entry per line: "left top right bottom overlay action".
 */
class TouchMap {
    var title = ""
    var backdrop = ""
    val entries = mutableListOf<TouchMapEntry>()

    /**
     * Returns true in case of an error, false when the map loaded.
     */
    fun loadfromdata(data: ByteArray): Boolean {
        // Blank lines and outer whitespace are dropped, so "first" and "second" line count only
        // non-empty lines.
        val lines = String(data, Charsets.UTF_8).lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Two lines alone load as a map with no entries.
        if (lines.size < 2) return true
        title = lines[0]
        backdrop = lines[1]
        // When a later line fails, the title, the backdrop and the entries read before it stay as
        // set.
        entries.clear()
        for (line in lines.drop(2)) {
            // Fields are split on any run of whitespace, so neither the overlay nor the action can
            // hold a space.
            val f = line.split(Regex("\\s+"))
            if (f.size != 6) return true
            val l = f[0].toFloatOrNull() ?: return true
            val t = f[1].toFloatOrNull() ?: return true
            val r = f[2].toFloatOrNull() ?: return true
            val b = f[3].toFloatOrNull() ?: return true
            entries.add(TouchMapEntry(l, t, r, b, f[4], f[5]))
        }
        return false
    }

    /**
     * The entry whose area holds the point (x, y), given as fractions of the image, or null.
     */
    fun gettouchentry(x: Float, y: Float): TouchMapEntry? =
        entries.firstOrNull { x >= it.left && x < it.right && y >= it.top && y < it.bottom }
}
