package com.dalmeria.ui.screens.novel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument reference bound to a receiver expected to be a DalmeRiaViewModel.
 */
internal class ChangeSourcePanelSameAuthorOnlyRef internal constructor(boundReceiver: Any?) :
    FunctionReferenceImpl(1, boundReceiver, DalmeRiaViewModel::class.java, "setSameAuthorOnly", "setSameAuthorOnly(Z)V", 0),
    (Boolean) -> Any? {

    /**
     * The receiver is cast on every call, so any other receiver type throws ClassCastException.
     */
    override fun invoke(value: Boolean) {
        (receiver as DalmeRiaViewModel).setSameAuthorOnly(value)
    }
}
