/*
 * Submits a task form for a sample through the session API, then shows a toast and calls onDone.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

internal suspend fun submitTask(
    sampleId: Int,
    ctx: Context,
    onDone: () -> Unit,
    title: MutableState<String>,
    standard: MutableState<String>,
    assigneeId: MutableState<Int?>,
    due: MutableState<String>,
) {
    // Fields are trimmed and a blank due date becomes null. If the call throws, neither the toast
    // nor onDone runs.
    Session.api.createTask(sampleId, mapOf(
        "title" to title.value.trim(),
        "standard" to standard.value.trim(),
        "assigneeId" to assigneeId.value,
        "dueAt" to (due.value.trim().ifBlank { null }),
    ))
    toast(ctx, "已提交审核，通过后才能看到")
    onDone()
}
