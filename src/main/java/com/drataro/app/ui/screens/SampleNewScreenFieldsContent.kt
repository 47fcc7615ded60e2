/*
 * Lays out the editable fields and pickers of the new-sample form, each bound two-way to a
 * MutableState handed in by the caller, so every edit is written straight back into state that
 * outlives this composable.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.drataro.app.ui.Field
import com.drataro.app.ui.StagePicker
import com.drataro.app.ui.StatusPicker
import com.drataro.app.ui.UserPicker

internal class SampleNewScreenFieldsContent(
    private val nameState: MutableState<String>,
    private val stageIdState: MutableState<Int?>,
    private val statusIdState: MutableState<Int?>,
    private val makerIdState: MutableState<Int?>,
    private val descriptionState: MutableState<String>,
    private val noteState: MutableState<String>,
) {
    /**
     * The scope argument is unused; the fields render top to bottom in call order.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Field(nameState.value, { nameState.value = it }, "名称 *")
        StagePicker(stageIdState.value, { stageIdState.value = it })
        StatusPicker(statusIdState.value, { statusIdState.value = it }, includeScrap = false)
        UserPicker("打样人", makerIdState.value, { makerIdState.value = it })
        Text(
            "一个二维码对应一个样品。供应商和成本在登记审核通过后，由采购填写。",
            fontSize = 12.sp, color = Color.Gray
        )
        Field(descriptionState.value, { descriptionState.value = it }, "描述", singleLine = false, minLines = 2)
        // Raw text is kept here; trimming and turning a blank note into null happen only at
        // submit.
        Field(noteState.value, { noteState.value = it }, "备注（写入时间线）")
    }
}
