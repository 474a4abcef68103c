/*
 * Describes a source's identity, media type and metadata; a new source defaults to enabled and
 * JSON format.
 */
package com.dalmeria.domain.model

data class SourceInfo(
    val id: String,
    val name: String,
    val type: SourceType,
    val version: String = "1.0.0",
    val author: String = "",
    val desc: String = "",
    val baseUrl: String = "",
    val format: SourceFormat = SourceFormat.JSON,
    val enabled: Boolean = true,
    val category: String = "",
)
