/*
 * Wraps a single-line OutlinedTextField whose text is owned by the caller through query and
 * onQueryChange. The leading icon button and the keyboard's Search action both pass the current
 * query to onSearch. The trailing clear button, shown only for non-empty text, resets the text by
 * calling onQueryChange with an empty string.
 */
package com.dalmeria.ui.components

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction

/**
 * 搜索框：左侧搜索图标（点击即搜索），有输入时右侧显示清空按钮，键盘「搜索」键提交。
 */
@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "输入关键词",
) {
    // The query is neither trimmed nor checked here, so onSearch can receive blank text.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        singleLine = true,
        placeholder = { Text(placeholder) },
        leadingIcon = {
            IconButton(onClick = { onSearch(query) }, content = SearchBarIcons.searchIcon)
        },
        trailingIcon = if (query.isEmpty()) null else {
            { IconButton(onClick = { onQueryChange("") }, content = SearchBarIcons.clearIcon) }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch(query) }),
    )
}
