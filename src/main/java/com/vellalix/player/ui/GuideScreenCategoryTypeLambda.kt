/*
 * Returns a null content type for every index, after reading items[index].
 */
package com.vellalix.player.ui

class GuideScreenCategoryTypeLambda(private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // This read throws for an index outside the list.
        items.get(index)
        return null
    }
}
