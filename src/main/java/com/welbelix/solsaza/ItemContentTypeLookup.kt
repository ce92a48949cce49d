/*
 * Turns an index into the content type of the list item there; out-of-range indexes throw.
 */
package com.welbelix.solsaza

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
