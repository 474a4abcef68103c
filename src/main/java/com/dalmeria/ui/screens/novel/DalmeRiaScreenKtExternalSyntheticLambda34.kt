package com.dalmeria.ui.screens.novel

import androidx.compose.runtime.Composer
import kotlinx.coroutines.flow.SharedFlow

/**
 * Holds twenty-one values; position ten is a callback here but an Int in Lambda3, so the two field
 * lists are not interchangeable.
 */
class DalmeRiaScreenKtExternalSyntheticLambda34(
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
    val `f$10`: (Any?) -> Unit,
    val `f$11`: Boolean,
    val `f$12`: Int,
    val `f$13`: () -> Unit,
    val `f$14`: () -> Unit,
    val `f$15`: (Any?) -> Unit,
    val `f$16`: SharedFlow<*>,
    val `f$17`: () -> Unit,
    val `f$18`: Int,
    val `f$19`: Int,
    val `f$20`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // A wrong Composer or Int argument throws ClassCastException.
        return dalmeRiaScreenLambda34(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, o as Composer, o1 as Int)
    }
}
