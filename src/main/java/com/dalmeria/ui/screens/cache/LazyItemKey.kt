package com.dalmeria.ui.screens.cache

// Maps a lazy list index to the key of the item at that index
class LazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws. The key function must give each item a unique key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
