/*
 * Shared function object that ignores its argument and returns null for every item.
 */
package com.dalmeria.ui.screens.novel

import kotlin.jvm.internal.Lambda

class ChangeSourcePanelDefaultContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        /**
         * Exposed as a static field so callers reuse one instance instead of allocating new ones.
         */
        @JvmField
        val INSTANCE = ChangeSourcePanelDefaultContentType()
    }
}
