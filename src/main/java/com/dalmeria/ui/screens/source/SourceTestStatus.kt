/*
 * The test state a source can be in, from untested to result.
 */
package com.dalmeria.ui.screens.source

enum class SourceTestStatus {
    UNKNOWN,
    TESTING,
    OK,
    FAILED
}
