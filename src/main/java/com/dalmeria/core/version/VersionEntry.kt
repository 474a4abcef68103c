/*
 * Holds one version's label, date and list of change notes as plain values.
 */
package com.dalmeria.core.version

data class VersionEntry(
    val version: String,
    val date: String,
    val changes: List<String>
)
