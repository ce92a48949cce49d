/*
 * Turns an index into the key of the list item at that position.
 */
package com.welbelix.solsaza

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
