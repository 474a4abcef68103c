package com.dalmeria.ui.screens.novel

import androidx.compose.runtime.Composer
import kotlinx.coroutines.flow.SharedFlow

/**
 * Holds twenty-three values fixed at construction; each call forwards them unchanged, in capture
 * order, to dalmeRiaScreenLambda3.
 */
class DalmeRiaScreenKtExternalSyntheticLambda3(
    val `f$0`: String,
    val `f$1`: String,
    val `f$2`: Int,
    val `f$3`: Int,
    val `f$4`: Float,
    val `f$5`: Float,
    val `f$6`: Float,
    val `f$7`: Float,
    val `f$8`: Long,
    val `f$9`: Boolean,
    val `f$10`: Int,
    val `f$11`: Boolean,
    val `f$12`: Int,
    val `f$13`: () -> Unit,
    val `f$14`: () -> Unit,
    val `f$15`: () -> Unit,
    val `f$16`: (Any?) -> Unit,
    val `f$17`: (Any?) -> Unit,
    val `f$18`: SharedFlow<*>,
    val `f$19`: () -> Unit,
    val `f$20`: Int,
    val `f$21`: Int,
    val `f$22`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // A first argument that is not a Composer, or a second that is not an Int, throws
        // ClassCastException.
        return dalmeRiaScreenLambda3(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, o as Composer, o1 as Int)
    }
}
