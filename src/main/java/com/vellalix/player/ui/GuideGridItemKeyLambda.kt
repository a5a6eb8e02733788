/*
 * Gives a lazy-list item its key by passing its index and the item at that index to the stored key
 * function.
 */
package com.vellalix.player.ui

class GuideGridItemKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<*>) :
        Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
