/*
 * Deletes a task through the API, then increments tick so anything reading it sees a change.
 */
package com.drataro.app.ui.screens

import androidx.compose.runtime.MutableIntState

import com.drataro.app.data.SampleTask
import com.drataro.app.data.Session

internal suspend fun removeTaskAndRefresh(task: SampleTask, tick: MutableIntState) {
    Session.api.removeTask(task.id)
    tick.intValue = tick.intValue + 1
}
