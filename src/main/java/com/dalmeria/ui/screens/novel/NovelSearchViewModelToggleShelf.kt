/*
 * Toggles an item's bookshelf membership: it removes the item when its key is already shelved,
 * otherwise it adds it.
 */
package com.dalmeria.ui.screens.novel

import com.dalmeria.domain.model.MediaItem

/**
 * 切换书架状态
 *
 * @param item 媒体条目
 */
suspend fun NovelSearchViewModel.toggleShelfEntry(item: MediaItem) {
    // For source "s1" and id "42" the key is "s1|42".
    val key = "${item.sourceId}|${item.id}"
    val isInShelf = shelfKeys.value.contains(key)
    if (isInShelf) {
        bookRepository.removeFromBookshelf(item)
    } else {
        bookRepository.addToBookshelf(item)
    }
}
