/*
 * Shows a button that creates a BOM for the project through the shared API, then clears the
 * caller's form and selection state and signals a refresh.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Session
import com.drataro.app.ui.act
import kotlinx.coroutines.CoroutineScope

@Composable
fun CreateBomButton(
    scope: CoroutineScope,
    context: Context,
    projectId: Int,
    name: MutableState<String>,
    subId: MutableState<Int?>,
    newBom: MutableState<Boolean>,
    bomId: MutableState<Int?>,
    versionId: MutableState<Int?>,
    refresh: MutableIntState
) {
    // The button is enabled only for a non-blank name, which is sent trimmed; the sub-project id
    // may be null. After the create call returns, the new-BOM form closes, the BOM and version
    // selections clear, and the counter bump triggers a reload.
    Button(onClick = { act(scope, context) { Session.api.createBom(mapOf("projectId" to projectId, "name" to name.value.trim(), "subProjectId" to subId.value)); newBom.value = false; bomId.value = null; versionId.value = null; refresh.intValue++ } }, enabled = name.value.isNotBlank()) { Text("创建") }
}
