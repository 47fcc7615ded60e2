/*
 * Renders the due-date label: a prompt to pick a date while the state is blank, otherwise the
 * chosen date after a prefix.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.DueDateLabel(due: MutableState<String>) {
    Text(if (due.value.isBlank()) "选择截止日期" else "截止 ${due.value}")
}
