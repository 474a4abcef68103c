/*
 * Turns a per-item function into an index-based one by first looking up the item at that index in
 * the held list.
 */
package com.dalmeria.ui.screens.novel

import kotlin.jvm.internal.Lambda

class ChangeSourcePanelItemsContentType(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<*>
) : Lambda<Any?>(1), (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws before contentType runs.
        return contentType.invoke(items[index])
    }
}
