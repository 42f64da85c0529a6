/*
 * Maps a list index to its item's content type; an index outside items throws.
 */
package com.dorsator.vabridge.ui.screens

internal class FitImportItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
