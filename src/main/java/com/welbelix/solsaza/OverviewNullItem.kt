/*
 * Function object that ignores its argument and always returns null.
 */
package com.welbelix.solsaza

object OverviewNullItem : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
