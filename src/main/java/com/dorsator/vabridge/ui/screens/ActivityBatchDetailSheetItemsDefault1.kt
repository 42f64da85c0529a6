package com.dorsator.vabridge.ui.screens

/**
 * Always returns null, whatever argument it is given.
 */
object ActivityBatchDetailSheetItemsDefault1 : (Any?) -> Nothing? {
    override operator fun invoke(ignored: Any?): Nothing? = null
}
