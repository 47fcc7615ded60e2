/*
 * Composable screens for viewing a document and for creating it or publishing a new version of it.
 * The view screen loads the document by id, chooses which version to show and keeps that choice in
 * shared state. Its top bar opens the edit route or raises a delete confirmation, which then runs
 * deleteDocument through scope.act. The edit screen loads the existing document when an id is
 * given and copies its first version's files and steps into local editing state. It passes that
 * state and the derived uploading and hasContent flags to DocEditForm.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.DocDetail
import com.drataro.app.data.Session
import com.drataro.app.ui.ConfirmDialog
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.LoadState
import com.drataro.app.ui.MediaPickerState
import com.drataro.app.ui.ScrollColumn
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.act
import com.drataro.app.ui.rememberLoad

@Composable
fun DocViewScreen(nav: NavController, docId: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val st = rememberLoad(docId) { Session.api.document(docId) }
    val versionId = remember { mutableStateOf<Int?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    Scaffold(topBar = {
        TopBar(st.data?.title ?: "资料", onBack = { nav.popBackStack() }, actions = { DocViewActions(st, nav, confirmDelete) })
    }) { pad ->
        LoadBox(st, Modifier.padding(pad)) { doc ->
            val versions = doc.versions
            // Fall back to the latest version, then the first one, when none is selected yet.
            val sel = versionId.value
                ?: versions.firstOrNull { it.version == doc.currentVersion }?.id ?: versions.firstOrNull()?.id
            // Storing the chosen id means later recompositions read it back instead of recomputing
            // it. With currentVersion 3 and versions v1 and v3, v3's id is picked; if nothing
            // matches, the first version is used; an empty list leaves null.
            versionId.value = sel
            // DocViewScreenContent returns a function that is then called with the loaded doc. It
            // receives the versionId state itself, so a selection made inside the content is kept.
            DocViewScreenContent(versionId, context)(doc)
        }
    }
    if (confirmDelete.value) {
        ConfirmDialog(
            title = "删除资料",
            text = "确定删除该资料（包括所有版本）吗？",
            onDismiss = { confirmDelete.value = false },
            onConfirm = {
                confirmDelete.value = false
                scope.act(context) {
                    deleteDocument(docId, context, nav)
                }
            },
        )
    }
}

@Composable
fun DocEditScreen(nav: NavController, entry: NavBackStackEntry, sampleId: Int, docId: Int?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val categoryId = remember { mutableStateOf<Int?>(null) }
    val title = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val files = remember { MediaPickerState() }
    val steps = remember { mutableStateListOf<StepState>() }

    // For a new document the key is -1 and the loader yields null, so the effect below has nothing
    // to copy.
    val existing = rememberLoad(docId ?: -1) { docId?.let { Session.api.document(it) } }
    // The effect is keyed on the loaded value, so it runs again when that value changes. Only the
    // first entry of versions is copied, and the note field is never filled from it.
    LaunchedEffect(existing.data) {
        val d = existing.data ?: return@LaunchedEffect
        categoryId.value = d.category?.id ?: d.categoryId
        title.value = d.title
        val v = d.versions.firstOrNull() ?: return@LaunchedEffect
        files.preset(v.files ?: emptyList())
        // Clearing first keeps a rerun of this effect from appending duplicate steps.
        steps.clear()
        (v.steps ?: emptyList()).forEach { st ->
            steps.add(StepState(st.text ?: "").also { it.media.preset(st.media ?: emptyList()) })
        }
    }

    val uploading = files.uploading || steps.any { it.media.uploading }
    // One step whose text is only spaces and which has no media counts as empty, so hasContent is
    // false.
    val hasContent = files.ids.isNotEmpty() || steps.any { it.text.isNotBlank() || it.media.ids.isNotEmpty() }

    Scaffold(topBar = {
        TopBar(if (docId == null) "新增资料" else "发布新版本", onBack = { nav.popBackStack() })
    }) { pad ->
        ScrollColumn(Modifier.padding(pad).imePadding()) {
            DocEditForm(
                steps, busy, uploading, hasContent, scope, context, docId, sampleId, nav,
                categoryId, title, note, files,
            )
        }
    }
}

@Composable
private fun DocViewActions(st: LoadState<DocDetail>, nav: NavController, confirmDelete: MutableState<Boolean>) {
    // The actions are shown only once the document has loaded. The new-version route reuses the
    // document's own sampleId and id.
    val d = st.data ?: return
    TextButton(onClick = { nav.navigate(Routes.docEdit(d.sampleId, d.id)) }) { Text("新版本") }
    IconButton(onClick = { confirmDelete.value = true }) { Icon(Icons.Default.Delete, contentDescription = "删除") }
}
