package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

/**
 * Holds eleven values fixed at construction and forwards them unchanged, in order, to
 * dalmeRiaScreenLambda1.
 */
class DalmeRiaScreenKtExternalSyntheticLambda1(
    val `f$0`: BoxScope,
    val `f$1`: String,
    val `f$2`: String,
    val `f$3`: Long,
    val `f$4`: Long,
    val `f$5`: Int,
    val `f$6`: Int,
    val `f$7`: String,
    val `f$8`: Boolean,
    val `f$9`: () -> Unit,
    val `f$10`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // A first argument that is not a Composer, or a second that is not an Int, throws
        // ClassCastException.
        return dalmeRiaScreenLambda1(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, o as Composer, o1 as Int)
    }
}
