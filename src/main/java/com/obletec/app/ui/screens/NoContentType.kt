package com.obletec.app.ui.screens

/** Default content type for lazy-list items: none. */
internal object NoContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items count as one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
