package com.obletec.app.ui.screens

class TabCanvasNoteComparator: Comparator<com.obletec.app.data.model.Note> {
    override fun compare(lhs: com.obletec.app.data.model.Note, rhs: com.obletec.app.data.model.Note): Int {
        // The arguments are swapped, so notes sort by string, highest number first.
        return compareValues(rhs.string, lhs.string)
    }
}
