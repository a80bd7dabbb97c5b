package com.obletec.app.ui.screens

/** Maps a lazy-list index to the content type of the item at that index. */
internal class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must be within items; a null result means the item has no distinct type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
