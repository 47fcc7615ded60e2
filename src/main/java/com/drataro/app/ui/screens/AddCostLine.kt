/*
 * Sends a new extra cost line for the sample to the API. After the call returns, it clears the
 * entry fields, increments the refresh counter so observers reload, and shows a toast.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Sample
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

internal suspend fun addCostLine(
    sample: Sample,
    context: Context,
    extraType: MutableState<String>,
    extraAmount: MutableState<String>,
    extraSupplierId: MutableState<Int?>,
    extraNote: MutableState<String>,
    refresh: MutableIntState,
) {
    Session.api.addSampleCost(
        sample.id,
        mapOf(
            "type" to extraType.value.trim(),
            "amount" to extraAmount.value.toDouble(),
            "supplierId" to extraSupplierId.value,
            "note" to extraNote.value.trim(),
        ),
    )
    // Supplier selection is not reset, so only type, amount and note are cleared.
    extraType.value = ""
    extraAmount.value = ""
    extraNote.value = ""
    refresh.intValue++
    toast(context, "已添加")
}
