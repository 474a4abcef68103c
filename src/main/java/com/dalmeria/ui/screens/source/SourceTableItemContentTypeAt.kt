/*
 * Maps an index in items to the content type that the given function reports for that source.
 */
package com.dalmeria.ui.screens.source

import kotlin.jvm.internal.Lambda

import com.dalmeria.domain.model.SourceInfo

internal class SourceTableItemContentTypeAt(
    private val contentType: (SourceInfo) -> Any?,
    private val items: List<SourceInfo>
) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
