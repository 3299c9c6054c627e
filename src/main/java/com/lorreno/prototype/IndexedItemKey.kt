/*
 * Adapts a (position, item) key function to an index-only lookup.
 */
package com.lorreno.prototype

internal class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
