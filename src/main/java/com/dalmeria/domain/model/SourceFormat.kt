/*
 * Formats a source definition can be written in.
 */
package com.dalmeria.domain.model

enum class SourceFormat {
    JSON, JS, LEGADO
}
