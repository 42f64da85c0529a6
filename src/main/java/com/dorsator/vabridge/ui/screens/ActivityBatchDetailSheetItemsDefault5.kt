package com.dorsator.vabridge.ui.screens

/**
 * Always returns null, whatever argument it is given.
 */
object ActivityBatchDetailSheetItemsDefault5 : (Any?) -> Nothing? {
    override operator fun invoke(ignored: Any?): Nothing? = null
}
