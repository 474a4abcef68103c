package com.dalmeria.ui.screens.cache

// Maps a lazy list index to the content type of the item at that index
class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. Items with equal content types can reuse each other's
     * compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
