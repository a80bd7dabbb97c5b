package com.obletec.app.domain

import com.obletec.app.data.model.Note
import kotlin.math.abs

/**
 * Fingering — répartition des notes sur les cordes et les cases pour obtenir
 * une grille jouable.
 *
 * Principe : optimisation par programme dynamique (Viterbi). On change ce qui est
 * STOCKÉ (note.string/note.fret), l'affichage suit donc automatiquement.
 *
 *   coût = Σ intra(groupe)  +  Σ transition(groupe→groupe)
 *
 *   - intra : coût propre à chaque accord/groupe (écart de cases, position
 *             moyenne de la main, nombre de doigts posés).
 *   - transition : pour passer d'une forme à la suivante, minimiser l'écart de
 *             position de la main, l'écart de corde la plus aiguë utilisée, et
 *             pénaliser la réutilisation d'une corde dont la note précédente
 *             sonne encore.
 */
object Fingering {

    private const val MAX_FRET = 19          // case la plus haute autorisée
    private const val GROUP_WINDOW = 0.04    // notes attaquées ~ensemble = même accord
    private const val MAX_GROUP_SPAN = 0.12  // durée max d'un groupe depuis sa première note

    /**
     * Réécrit corde+case de chaque note, en gardant pitches et timing. Si un
     * groupe n'a aucune combinaison jouable, on retire ses notes les moins
     * probables jusqu'à en trouver une ; un groupe sans solution est abandonné.
     */
    fun remap(notes: List<Note>, openStrings: List<Int>, capo: Int): List<Note> {
        val groups = groupNotes(notes)
        if (groups.isEmpty()) return emptyList()
        val combos = ArrayList<List<List<Pair<Int, Int>>>>()
        val keptGroups = ArrayList<List<Note>>()
        for (g0 in groups) {
            // Si le groupe n'a aucune combinaison jouable, on retire la note
            // la moins probable.
            var g: List<Note> = g0
            var c = combos(g, openStrings, capo)
            while (c.isEmpty() && g.size > 1) {
                // Sorting by descending confidence and dropping the last element removes the least
                // confident note. It also reorders the group, and keptGroups stores that order, so
                // combo[k] always pairs with note k of the kept group.
                val drop = g.sortedByDescending { it.confidence }.dropLast(1)
                g = drop
                c = combos(g, openStrings, capo)
            }
            if (c.isNotEmpty()) {
                combos.add(c)
                keptGroups.add(g)
            }
        }
        // If every group has no solution, nothing is returned.
        if (combos.isEmpty()) return emptyList()

        // Viterbi : dp[g][i] = coût min pour finir au groupe g avec la combo i.
        val n = combos.size
        val dp = Array(n) { DoubleArray(combos[it].size) { Double.MAX_VALUE } }
        val back = Array(n) { IntArray(combos[it].size) }
        for (i in combos[0].indices) dp[0][i] = intraCost(combos[0][i])
        for (g in 1 until n) {
            val prev = combos[g - 1]
            val cur = combos[g]
            for (j in cur.indices) {
                for (i in prev.indices) {
                    val c = dp[g - 1][i] + transition(keptGroups[g - 1], prev[i], keptGroups[g], cur[j])
                    if (c < dp[g][j]) { dp[g][j] = c; back[g][j] = i }
                }
                // The group's own cost does not depend on the predecessor, so it is added once,
                // after the minimum over i.
                dp[g][j] += intraCost(cur[j])
            }
        }
        // Reconstruction du meilleur chemin.
        val sel = IntArray(n)
        var bj = 0
        // Ties keep the lowest index.
        for (j in dp[n - 1].indices) if (dp[n - 1][j] < dp[n - 1][bj]) bj = j
        sel[n - 1] = bj
        for (g in n - 1 downTo 1) sel[g - 1] = back[g][sel[g]]

        val out = ArrayList<Note>()
        for (g in 0 until n) {
            val combo = combos[g][sel[g]]
            keptGroups[g].forEachIndexed { k, note ->
                val (s, f) = combo[k]
                out.add(note.copy(string = s, fret = f))
            }
        }
        return assignFingers(out.sortedWith(compareBy({ it.start }, { -it.string })))
    }

    /** Groupe les notes attaquées à quelques ms près (un même accord/arpège long). */
    fun groupNotes(notes: List<Note>): List<MutableList<Note>> {
        val sorted = notes.sortedBy { it.start }
        val out = ArrayList<MutableList<Note>>()
        for (note in sorted) {
            // A note joins the open group if it starts within 0.04 of that group's last note and
            // within 0.12 of its first. For example, starts 0.00, 0.03, 0.06, 0.09 and 0.12 form
            // one group, and 0.15 starts a new one.
            if (out.isNotEmpty()
                && note.start - out.last().last().start <= GROUP_WINDOW
            ) {
                val groupStart = out.last().first().start
                if (note.start - groupStart <= MAX_GROUP_SPAN) {
                    out.last().add(note)
                } else {
                    out.add(mutableListOf(note))
                }
            } else {
                out.add(mutableListOf(note))
            }
        }
        return out
    }

    /** Écart de cases ≤ 4 (ou ≤ 5 si la case la plus basse est au-delà de 7) ; cordes à vide ignorées. */
    fun spanOk(frets: List<Int>): Boolean {
        val pos = frets.filter { it > 0 }
        if (pos.size <= 1) return true
        val lo = pos.min(); val hi = pos.max()
        // Frets 8 and 13 pass (lowest fret above 7, span 5), while frets 3 and 8 fail.
        val maxSpan = if (lo > 7) 5 else 4
        return hi - lo <= maxSpan
    }

    private fun candidates(pitch: Int, open: List<Int>, capo: Int): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        for (i in open.indices) {
            val delta = pitch - (open[i] + capo)
            // Index i maps to string 6 - i, so openStrings is listed from string 6 downward.
            if (delta in 0..MAX_FRET) out.add(6 - i to delta)  // index 0 → corde 6
        }
        // Trier : cordes à vide d'abord, puis case croissante.
        out.sortWith(compareBy({ if (it.second > 0) 1 else 0 }, { it.second }))
        return out
    }

    private const val MAX_COMBOS = 120

    private fun combos(group: List<Note>, open: List<Int>, capo: Int): List<List<Pair<Int, Int>>> {
        val colsList = group.map { candidates(it.pitch, open, capo) }
        // A pitch with no reachable string makes the whole group unplayable, which makes remap
        // drop notes.
        if (colsList.any { it.isEmpty() }) return emptyList()
        val all = ArrayList<List<Pair<Int, Int>>>()
        fun rec(i: Int, cur: List<Pair<Int, Int>>) {
            // Évite d'explorer des milliers de combinaisons sur d'énormes accords :
            // on plafonne à MAX_COMBOS * 4 combinaisons retenues.
            if (all.size >= MAX_COMBOS * 4) return
            if (i == colsList.size) {
                // Les cases ouvertes (0) ne comptent pas dans l'écart de main.
                if (spanOk(cur.map { it.second })) all.add(cur)
                return
            }
            for (cand in colsList[i]) {
                // Each string may carry only one note of the group.
                if (cur.any { it.first == cand.first }) continue
                rec(i + 1, cur + cand)
            }
        }
        rec(0, emptyList())
        return all.sortedBy { intraCost(it) }.take(MAX_COMBOS)
    }

    internal fun intraCost(combo: List<Pair<Int, Int>>): Double {
        val pos = combo.map { it.second }.filter { it > 0 }
        if (pos.isEmpty()) return 0.0
        // Frets 2, 3 and 4 give 0.5 + 0.3 + 0.45 = 1.25.
        val spread = (pos.max() - pos.min()) * 0.25
        val handPos = pos.average() * 0.1     // préfère les cases basses
        val fingering = pos.size * 0.15        // coût par doigt posé
        return spread + handPos + fingering
    }

    /** Case moyenne (main gauche) d'une combo ; null si tout à vide. */
    private fun handPos(combo: List<Pair<Int, Int>>): Double? {
        val pos = combo.map { it.second }.filter { it > 0 }
        return if (pos.isEmpty()) null else pos.average()
    }

    private fun transition(
        pg: List<Note>, prev: List<Pair<Int, Int>>,
        cg: List<Note>, cur: List<Pair<Int, Int>>
    ): Double {
        var c = 0.0
        val a = handPos(prev); val b = handPos(cur)
        if (a != null && b != null) {
            // Moving from an average fret of 2 to 7 gives d = 5, so the cost is 3.0 + 1.5 = 4.5.
            val d = abs(b - a)
            // Pénalité progressive : déplacement de la main.
            c += d * 0.6
            // Pénalité supplémentaire au-delà de 4 cases (réajustement de main).
            if (d > 4.0) c += 1.5
        }
        // Compares the smallest string number used in each combo.
        val pc = cur.map { it.first }.min(); val pp = prev.map { it.first }.min()
        c += abs(pc - pp) * 0.15
        val gs = cg.first().start
        for (i in pg.indices) {
            val p = pg[i]
            // This pairs note i of the previous group with prev[i], so it relies on combos keeping
            // the group's note order. A note still sounding more than 0.03 after this group starts
            // adds 1.2 if its string is used again.
            if (p.end > gs + 0.03 && cur.any { it.first == prev[i].first }) c += 1.2
        }
        return c
    }

    /** Doigt logique par note : 'p' pour la note la plus grave du groupe et les
     * cordes 4 à 6, 'i', 'm', 'a' pour le reste selon la corde. */
    fun assignFingers(notes: List<Note>): List<Note> {
        val out = ArrayList<Note>(notes.size)
        val groups = groupNotes(notes)
        for (g in groups) {
            // The note with the highest string number counts as the lowest one, with ties going to
            // the lower pitch.
            val low = g.maxWithOrNull(compareBy({ it.string }, { -it.pitch }))
            for (note in g) {
                val finger = when {
                    note === low -> "p"
                    note.string >= 4 -> "p"
                    note.string == 3 -> "i"
                    note.string == 2 -> "m"
                    else -> "a"
                }
                out.add(note.copy(finger = finger))
            }
        }
        return out.sortedWith(compareBy({ it.start }, { -it.string }))
    }
}
