package com.obletec.app.domain

/**
 * Practical open/barre chord-SHAPE picker.
 *
 * Names that can't be parsed ("N", blank, or an unknown root) return `null`; an unknown quality
 * falls back to a major triad.
 */
object ChordShapes {
    private val NOTES = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val FLATS = mapOf("Db" to "C#", "Eb" to "D#", "Gb" to "F#", "Ab" to "G#", "Bb" to "A#")
    private val QUALITIES = mapOf(
        "" to listOf(0, 4, 7),
        "m" to listOf(0, 3, 7),
        "7" to listOf(0, 4, 7, 10),
        "maj7" to listOf(0, 4, 7, 11),
        "m7" to listOf(0, 3, 7, 10),
        "sus2" to listOf(0, 2, 7),
        "sus4" to listOf(0, 5, 7),
        "dim" to listOf(0, 3, 6),
        "aug" to listOf(0, 4, 8),
    )

    data class Shape(
        val frets: List<Int?>,
        val baseFret: Int,
    )

    fun parse(name: String): Pair<Int, List<Int>>? {
        if (name == "N" || name.isBlank()) {
            return null
        }
        // A '#' or 'b' in second place belongs to the root, so "Bbm7" splits into "Bb" and "m7".
        val root = if (name.length > 1 && (name[1] == '#' || name[1] == 'b')) name.substring(0, 2) else name.substring(0, 1)
        val qual = name.substring(root.length)
        val r = FLATS[root] ?: root
        val idx = NOTES.indexOf(r)
        if (idx < 0) {
            return null
        }
        val quality = QUALITIES[qual] ?: QUALITIES.getValue("")
        return idx to quality
    }

    /**
     * Returns the best practical fretted shape for a chord name, or `null` when the name can't be
     * parsed or no playable shape is found.
     */
    fun shapeFor(name: String, strings: List<Int>, maxFret: Int = 12): Shape? {
        val parsed = parse(name) ?: return null
        val (root, spelled) = parsed
        val pcs = spelled.map { (root + it) % 12 }.toSet()
        // The root and the second spelled interval must sound. For Am, root 9 with intervals 0, 3,
        // 7 gives {9, 0}.
        val required = setOf(root % 12, (spelled[1] + root) % 12)

        var best: Shape? = null
        var bestScore = Double.MAX_VALUE

        fun rec(options: List<List<Int?>>, fi: Int, frets: MutableList<Int?>) {
            // Assumes six strings: `strings` needs at least six entries, and only the first six
            // are searched.
            if (fi == 6) {
                val score = evaluate(frets, strings, root, pcs, required)
                if (score != null && score < bestScore) {
                    bestScore = score
                    // Copy the list, because backtracking keeps changing `frets`. Strict `<` keeps
                    // the earliest shape on a tie.
                    best = Shape(frets.toList(), baseFretOf(frets))
                }
                return
            }
            for (opt in options[fi]) {
                frets.add(opt)
                rec(options, fi + 1, frets)
                frets.removeAt(frets.lastIndex)
            }
        }

        // Try each 4-fret window up the neck; a string may be muted, open, or fretted in the window.
        for (base in 1..maxFret - 3) {
            val fretOptions = strings.map { s ->
                listOf<Int?>(null) + buildList {
                    if (s % 12 in pcs) {
                        add(0)
                    }
                    for (f in base..base + 3) {
                        if ((s + f) % 12 in pcs) {
                            add(f)
                        }
                    }
                }
            }
            rec(fretOptions, 0, mutableListOf())
        }
        // Stays null when no window yields a valid shape, including when maxFret is below 4 and
        // the window range is empty.
        return best
    }

    private fun baseFretOf(frets: List<Int?>): Int {
        val pos = frets.filterNotNull().filter { it > 0 }
        // Pressed frets 3, 5, 5, 5 give base 3. Shapes that stay within frets 1 to 4 report 1.
        return if (pos.isEmpty() || pos.max() <= 4) 1 else pos.min()
    }

    private fun evaluate(
        frets: List<Int?>,
        strings: List<Int>,
        root: Int,
        pcs: Set<Int>,
        required: Set<Int>,
    ): Double? {
        val sounded = frets.mapIndexedNotNull { i, f -> f?.let { strings[i] + it } }
        if (sounded.size < 3) {
            return null
        }
        val soundedPcs = sounded.map { it % 12 }.toSet()
        if (!soundedPcs.containsAll(required)) {
            return null
        }
        val pressed = frets.filterNotNull().filter { it > 0 }
        // Rejects a stretch wider than four frets, such as 2 with 6.
        if (pressed.isNotEmpty() && pressed.max() - pressed.min() > 3) {
            return null
        }
        var score = pressed.sum() * 0.3 + pressed.size * 0.6
        // Muting either of the first two strings costs 1.0, and muting any other string costs 6.0.
        frets.forEachIndexed { i, f -> if (f == null) score += if (i <= 1) 1.0 else 6.0 }
        if (sounded.min() % 12 != root % 12) {
            score += 3.0 // bass should be the chord root when practical
        }
        score += (pcs - soundedPcs).size * 1.2 // prefer all chord tones, but not required
        score -= sounded.size * 0.3 // fuller voicing reads better
        val played = frets.indices.filter { frets[it] != null }
        // Never empty here, because at least three strings sound.
        for (i in played.first()..played.last()) {
            if (frets[i] == null) {
                score += 2.5 // avoid leaving interior strings ambiguous
            }
        }
        return score
    }
}
