/*
 * Turns an index into the content type of the item at it.
 */
package com.dorsator.vabridge.ui.screens

class BatchResultContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
