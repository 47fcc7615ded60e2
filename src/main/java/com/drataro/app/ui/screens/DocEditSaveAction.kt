/*
 * Sends the form state either as a new version of an existing document or as a new document under
 * sampleId, then confirms with a toast and leaves the editor.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Session
import com.drataro.app.ui.MediaPickerState
import com.drataro.app.ui.toast

class DocEditSaveAction(
    private val files: MediaPickerState,
    private val steps: SnapshotStateList<StepState>,
    private val docId: Int?,
    private val sampleId: Int,
    private val ctx: Context,
    private val nav: NavController,
    private val categoryId: MutableState<Int?>,
    private val title: MutableState<String>,
    private val note: MutableState<String>
)
{
    suspend fun save() {
        // A blank note is sent as null, and steps with blank text and no media are dropped, so
        // empty rows are never sent.
        val body = mapOf(
            "categoryId" to categoryId.value,
            "title" to title.value.trim(),
            "note" to note.value.trim().ifBlank { null },
            "fileIds" to files.ids,
            "steps" to steps.filterNot { it.text.isBlank() && it.media.ids.isEmpty() }.map {
                mapOf("text" to it.text.trim(), "mediaIds" to it.media.ids)
            }
        )
        // If the API call throws, nothing after it runs: there is no toast and no navigation.
        val d = if (docId != null) Session.api.newDocVersion(docId, body)
        else Session.api.createDocument(sampleId, body)
        toast(ctx, "已保存 V${d.currentVersion}")
        nav.popBackStack()
        // The editor is popped before the new document opens, so going back skips the editor.
        if (docId == null) nav.navigate(Routes.doc(d.id))
    }
}
