/*
 * Turns an index into the key of the item at it.
 */
package com.dorsator.vabridge.ui.screens

class BatchResultKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
