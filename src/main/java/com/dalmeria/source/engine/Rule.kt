/*
 * Holds one stage's settings: a required url, a method defaulting to GET, four nullable strings,
 * and fields, headers and remove collections that default to empty.
 */
package com.dalmeria.source.engine

data class Rule(
    val url: String,
    val method: String = "GET",
    val list: String? = null,
    val fields: Map<String, String> = emptyMap(),
    val text: String? = null,
    val images: String? = null,
    val videoUrl: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val remove: List<String> = emptyList()
)
