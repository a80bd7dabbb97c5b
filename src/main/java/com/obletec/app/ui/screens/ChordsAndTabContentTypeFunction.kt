/*
 * Gives every chord item the same null content type, and still throws for an index outside the
 * list.
 */
package com.obletec.app.ui.screens

import com.obletec.app.data.model.Chord

class ChordsAndTabContentTypeFunction(private val items: List<Chord>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
