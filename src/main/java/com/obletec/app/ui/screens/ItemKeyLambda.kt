package com.obletec.app.ui.screens

/** Maps a lazy-list index to the key of the item at that index. */
internal class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items; keys must be distinct, since lazy lists reject duplicates.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
