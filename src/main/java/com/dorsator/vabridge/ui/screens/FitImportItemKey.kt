/*
 * Turns a list index into the key computed from that item.
 */
package com.dorsator.vabridge.ui.screens

internal class FitImportItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
