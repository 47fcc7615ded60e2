/*
 * Deletes one cost line of the sample through the API, then clears the pending deletion and
 * triggers a refresh.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drataro.app.data.CostLine
import com.drataro.app.data.Sample
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

internal suspend fun removeCostLine(
    sample: Sample,
    line: CostLine,
    context: Context,
    deleting: MutableState<CostLine?>,
    refresh: MutableIntState,
) {
    Session.api.removeSampleCost(sample.id, line.id)
    // This runs only after the call returns, so a failed call leaves the line marked for deletion.
    deleting.value = null
    refresh.intValue++
    toast(context, "已删除")
}
