/*
 * Turns a key lambda that takes an index and a chord into a lookup by index alone.
 */
package com.obletec.app.ui.screens

import com.obletec.app.data.model.Chord

class ChordsAndTabKeyFunction(private val key: (Int, Chord) -> Any, private val items: List<Chord>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
