/*
 * Groups one named source definition: metadata strings with defaults, and four optional Rule
 * stages, each null unless supplied.
 */
package com.dalmeria.source.engine

data class JsonRuleSet(
    val name: String,
    val type: String,
    val version: String = "1.0.0",
    val author: String = "",
    val desc: String = "",
    val baseUrl: String = "",
    val search: Rule? = null,
    val detail: Rule? = null,
    val chapterList: Rule? = null,
    val content: Rule? = null
)
