package com.dorsator.vabridge.ui.screens

// Maps a lazy list index to the key of the item at that index.
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * The index must be within items, and the keys must be unique because lazy lists reject
     * duplicates.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
