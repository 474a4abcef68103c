/*
 * Returns true only for a delta above zero, so zero and negative deltas give false.
 */
package com.dalmeria.ui.screens.novel

private suspend fun scrollNovelPositiveDelta(delta: Int) = delta > 0
