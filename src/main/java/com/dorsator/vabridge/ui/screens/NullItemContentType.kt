package com.dorsator.vabridge.ui.screens

// Default content type for lazy items: none.
internal object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
