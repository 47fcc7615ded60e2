/*
 * Saves the sample's chosen supplier and unit price through the API, then shows a toast and calls
 * onChanged so the caller can refresh.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Sample
import com.drataro.app.data.Session
import com.drataro.app.ui.toast

internal suspend fun fillCost(
    sample: Sample,
    context: Context,
    onChanged: () -> Unit,
    supplierId: MutableState<Int?>,
    unitPrice: MutableState<String>,
) {
    Session.api.fillSampleCost(
        sample.id,
        mapOf("supplierId" to supplierId.value, "unitPrice" to unitPrice.value.toDouble()),
    )
    toast(context, "成本已保存")
    onChanged()
}
