/*
 * Builds the create-sample request from the form's state, posts it through Session.api, then shows
 * a toast and navigates to the created sample. Text fields are trimmed, arrival becomes a string
 * flag, and the iterate-mode switch decides which link field joins the body. Any exception from
 * createSample propagates to the caller, which skips the toast and the navigation.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Session
import com.drataro.app.ui.MediaPickerState
import com.drataro.app.ui.toast

internal class SampleNewScreenSubmit(
    private val media: MediaPickerState,
    private val ctx: Context,
    private val nav: NavController,
    private val qrState: MutableState<String>,
    private val projectIdState: MutableState<Int?>,
    private val nameState: MutableState<String>,
    private val stageIdState: MutableState<Int?>,
    private val statusIdState: MutableState<Int?>,
    private val makerIdState: MutableState<Int?>,
    private val descriptionState: MutableState<String>,
    private val subProjectIdState: MutableState<Int?>,
    private val arrivedState: MutableState<Boolean>,
    private val noteState: MutableState<String>,
    private val iterateModeState: MutableState<Boolean>,
    private val sourceIdState: MutableState<Int?>,
    private val copyDocsState: MutableState<Boolean>,
    private val parentIdState: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        // Unset values such as a null stageId stay in the map as null entries rather than being
        // dropped; the note is the only field that is explicitly turned into null, and only when
        // it is blank.
        val body: MutableMap<String, Any?> = mutableMapOf(
            "qr" to qrState.value,
            "projectId" to projectIdState.value,
            "name" to nameState.value.trim(),
            "stageId" to stageIdState.value,
            "statusId" to statusIdState.value,
            "makerId" to makerIdState.value,
            "description" to descriptionState.value.trim(),
            "subProjectId" to subProjectIdState.value,
            "arrival" to if (arrivedState.value) "ARRIVED" else "PENDING",
            "mediaIds" to media.ids,
            "note" to noteState.value.trim().ifBlank { null },
        )
        // 迭代模式：iterationOfId + copyDocs；否则沿用 parentId
        if (iterateModeState.value) {
            body["iterationOfId"] = sourceIdState.value
            body["copyDocs"] = copyDocsState.value
        } else {
            body["parentId"] = parentIdState.value
        }
        val s = Session.api.createSample(body)
        toast(ctx, if (iterateModeState.value) "已提交迭代，审核通过后才能看到" else "已提交登记，审核通过后才能看到")
        // 关闭登记页，跳到新建的样品页
        nav.popBackStack()
        // Popping first removes the form from the back stack, so pressing Back on the new sample
        // returns to the page before the form, not to the form itself.
        nav.navigate(Routes.sample(s.id))
    }
}
