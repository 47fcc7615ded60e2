/*
 * Sends a task's new percent and trimmed note to the API, then shows a toast and calls onDone.
 */
package com.drataro.app.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.drataro.app.data.SampleTask
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

suspend fun advanceTaskProgress(
    task: SampleTask,
    value: Int?,
    ctx: Context,
    onDone: () -> Unit,
    note: MutableState<String>,
) {
    // If advanceTask throws, neither the toast nor onDone runs; a null value goes into the map
    // unchanged.
    Session.api.advanceTask(task.id, mapOf("percent" to value, "note" to note.value.trim()))
    toast(ctx, "进度已更新")
    onDone()
}
