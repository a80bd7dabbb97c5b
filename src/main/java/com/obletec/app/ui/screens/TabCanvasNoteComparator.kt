/*
 * Sorts notes by string number from high to low, because rhs is compared before lhs.
 */
package com.obletec.app.ui.screens

import com.obletec.app.data.model.Note

class TabCanvasNoteComparator: Comparator<Note> {
    override fun compare(lhs: Note, rhs: Note): Int {
        return compareValues(rhs.string, lhs.string)
    }
}
