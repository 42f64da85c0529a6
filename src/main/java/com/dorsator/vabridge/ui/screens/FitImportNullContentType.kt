/*
 * Gives null as the content type for every item, so all items share one type.
 */
package com.dorsator.vabridge.ui.screens

internal object FitImportNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
