/*
 * Renders the task at index as a full-width clickable card. A click invokes the TaskOpenAction
 * built from the task and nav. The card body is TaskCardContent, which receives the shared
 * advancing state.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.drataro.app.data.SampleTask
import androidx.compose.runtime.MutableState

@Composable
fun MyTasksItemContent(items: List<SampleTask>, index: Int, nav: NavController, advancing: MutableState<SampleTask?>) {
    val t = items[index]
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = TaskOpenAction(t, nav))) { TaskCardContent(t, advancing) }
}
