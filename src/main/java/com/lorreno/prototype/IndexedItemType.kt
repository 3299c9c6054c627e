package com.lorreno.prototype

internal class IndexedItemType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // Every item shares one content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // The value is discarded; the read only throws for an out-of-range index.
        items[index]
        return null
    }
}
