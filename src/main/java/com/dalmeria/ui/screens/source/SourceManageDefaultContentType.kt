/*
 * A content-type function that returns null for every item.
 */
package com.dalmeria.ui.screens.source

import kotlin.jvm.internal.Lambda

internal object SourceManageDefaultContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
