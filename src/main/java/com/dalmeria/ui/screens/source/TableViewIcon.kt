/*
 * Draws a list icon while tableView is true and a grid icon otherwise, with a Chinese content
 * description to match; the state is only read here.
 */
package com.dalmeria.ui.screens.source

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun TableViewIcon(tableView: MutableState<Boolean>) {
    Icon(
        imageVector = if (tableView.value) Icons.Default.ViewList else Icons.Default.GridView,
        contentDescription = if (tableView.value) "列表视图" else "表格视图",
    )
}
