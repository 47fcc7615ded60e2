/*
 * Shows one project and hosts every edit dialog for it. The project is loaded through rememberLoad
 * with the id and the refresh counter. The top bar actions and the tab content receive the shared
 * flags and counter, and setting a flag makes the matching dialog below draw over the Scaffold.
 * Each dialog sends its change through act, shows a toast, then clears its own flag and increments
 * refresh so the project is loaded again. The dialogs are composed only after the project has
 * loaded, because they start their fields from its values.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import com.drataro.app.OnScanned
import com.drataro.app.Routes
import com.drataro.app.data.Project
import com.drataro.app.data.Session
import com.drataro.app.ui.Field
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.StagePicker
import com.drataro.app.ui.TextInputDialog
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.act
import com.drataro.app.ui.rememberLoad
import com.drataro.app.ui.toast

/** 项目详情：顶栏菜单、摘要与各 tab，以及编辑/预算/成员/结稿/子项目对话框 */
@Composable
fun ProjectDetailScreen(nav: NavController, entry: NavBackStackEntry, id: Int) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Counter passed to rememberLoad together with the id. Each successful dialog increments it to
    // ask for a fresh copy of the project, and it is also handed to the top bar and the content.
    val refresh = remember { mutableIntStateOf(0) }
    // The selected tab and the show-superseded switch use rememberSaveable, so they survive
    // configuration changes and a return from another page, unlike the flags below.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val showOld = rememberSaveable { mutableStateOf(false) }
    // The sub-project currently opened inside the tabs; null means the sub-project list is shown.
    val viewingSub = remember { mutableStateOf<Project?>(null) }
    // This flag and the ones below it, except menu, which belongs to the top bar, each show one
    // dialog while true. The top bar or the content sets them, and cancel, dismiss or a successful
    // save clears them.
    val addSub = remember { mutableStateOf(false) }
    val members = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val adjusting = remember { mutableStateOf(false) }
    val closing = remember { mutableStateOf(false) }
    // Permissions are read on every composition and passed down, so the top bar and the tabs can
    // hide actions the session may not perform.
    val canUpdate = Session.allows("project.update")
    val canDelete = Session.allows("project.delete")
    val st = rememberLoad(id, refresh.intValue) { Session.api.project(id) }
    // Null while the load has no data. That keeps the title at its placeholder and stops the
    // dialogs below from being composed.
    val p = st.data

    // 「扫码登记节点」扫到的码回到这里，带上本项目去登记
    OnScanned(entry) { qr -> nav.navigate(Routes.sampleNew(qr, id)) }

    Scaffold(
        topBar = {
            TopBar(p?.name ?: "项目详情", { nav.popBackStack() }) {
                ProjectTopBarActions(p, refresh, menu, nav, id, canUpdate, canDelete, scope, ctx, editing, adjusting, members, closing)
            }
        },
    ) { inner ->
        LoadBox(st, Modifier.padding(inner)) { proj ->
            ProjectDetailContent(nav, id, canUpdate, canDelete, scope, ctx, tab, showOld, refresh, viewingSub, addSub, members).invoke(proj)
        }
    }

    // Returning here keeps the Scaffold on screen in every state but skips the dialogs, which read
    // fields of p.
    if (p == null) return

    if (editing.value) {
        // These remember calls sit inside the if, so their state exists only while the dialog is
        // shown. Each opening starts again from the current project values, and a cancelled edit
        // leaves nothing behind.
        val name = remember { mutableStateOf(p.name) }
        val code = remember { mutableStateOf(p.code ?: "") }
        val desc = remember { mutableStateOf(p.description ?: "") }
        // Prefers the flat stageId and falls back to the id of the nested stage, so the picker
        // starts on the current stage either way.
        val stageId = remember { mutableStateOf(p.stageId ?: p.stage?.id) }
        AlertDialog(
            onDismissRequest = { editing.value = false },
            confirmButton = {
                Button(enabled = name.value.isNotBlank(), onClick = {
                    act(scope, ctx) {
                        // Fields are trimmed and sent as they are, so an emptied code or
                        // description goes out as an empty string, not as null. The save button
                        // already requires a name that is not blank, so the trimmed name is never
                        // empty.
                        val r = Session.api.updateProject(id, mapOf(
                            "name" to name.value.trim(), "code" to code.value.trim(),
                            "description" to desc.value.trim(), "stageId" to stageId.value,
                        ))
                        // The response lists which changes went to review; staffToast turns that
                        // list into the message.
                        toast(ctx, staffToast(r.submitted))
                        // Runs only after updateProject returns, so if the call throws the dialog
                        // stays open with its input.
                        editing.value = false; refresh.intValue++
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing.value = false }) { Text("取消") } },
            title = { Text("编辑项目") },
            text = {
                Column {
                    Field(name.value, { name.value = it }, "项目名称 *")
                    Field(code.value, { code.value = it }, "项目编号")
                    Field(desc.value, { desc.value = it }, "项目描述", singleLine = false, minLines = 2)
                    StagePicker(stageId.value, { stageId.value = it })
                }
            },
        )
    }

    if (adjusting.value) {
        // Starts from the current budget's toString, or empty when there is none.
        val budget = remember { mutableStateOf(p.budget?.toString() ?: "") }
        val note = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adjusting.value = false },
            confirmButton = {
                Button(enabled = budget.value.toDoubleOrNull() != null, onClick = {
                    act(scope, ctx) {
                        Session.api.adjustBudget(id, mapOf("budget" to budget.value.toDouble(), "note" to note.value.trim()))
                        toast(ctx, "已提交预算调整，审核通过后生效")
                        // As in the other dialogs, closing and the refresh happen only after the
                        // request returns.
                        adjusting.value = false; refresh.intValue++
                    }
                }) { Text("提交") }
            },
            dismissButton = { TextButton(onClick = { adjusting.value = false }) { Text("取消") } },
            title = { Text("调整预算") },
            text = {
                Column {
                    Field(budget.value, { budget.value = it }, "预算（元）*", decimal = true)
                    Field(note.value, { note.value = it }, "调整说明", singleLine = false, minLines = 2)
                }
            },
        )
    }

    if (members.value) {
        // Seeded once per opening with the user ids of the current members. Being a snapshot list,
        // each add or remove recomposes the checkboxes.
        val selected = remember { mutableStateListOf<Int>().apply { addAll(p.members.orEmpty().map { it.user.id }) } }
        AlertDialog(
            onDismissRequest = { members.value = false },
            confirmButton = { Button(onClick = { act(scope, ctx, block = MembersSaveAction(id, selected, ctx, members, refresh)) }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { members.value = false }) { Text("取消") } },
            title = { Text("项目成员") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // Only users in Session.users get a row. A selected id with no matching user
                    // stays in the list untouched and is saved with the rest.
                    Session.users.forEach { u ->
                        val on = u.id in selected
                        // Tapping anywhere on the row toggles it the same way as the checkbox,
                        // using the on value read in this composition.
                        Row(
                            Modifier.fillMaxWidth().clickable { if (on) selected.remove(u.id) else selected.add(u.id) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(on, { if (it) selected.add(u.id) else selected.remove(u.id) })
                            Text(u.name)
                        }
                    }
                }
            },
        )
    }

    if (closing.value) {
        TextInputDialog(
            title = "关闭项目（结稿）",
            label = "结稿说明",
            onDismiss = { closing.value = false },
            onConfirm = { note ->
                act(scope, ctx) {
                    // The note from the dialog is sent without trimming.
                    Session.api.closeProject(id, mapOf("note" to note))
                    toast(ctx, "已提交结稿，审核通过后关闭")
                    closing.value = false; refresh.intValue++
                }
            },
        )
    }

    // The sub-project form needs only a name; code and description may be blank and go out
    // trimmed.
    if (addSub.value) {
        val name = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        val desc = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { addSub.value = false },
            confirmButton = {
                Button(enabled = name.value.isNotBlank(), onClick = {
                    act(scope, ctx) {
                        Session.api.createSub(id, mapOf(
                            "name" to name.value.trim(), "code" to code.value.trim(), "description" to desc.value.trim(),
                        ))
                        // Closing and the refresh run after createSub returns. The toast tells the
                        // user the sub-project appears only once approved.
                        toast(ctx, "已提交子项目，审核通过后才能看到")
                        addSub.value = false; refresh.intValue++
                    }
                }) { Text("提交") }
            },
            dismissButton = { TextButton(onClick = { addSub.value = false }) { Text("取消") } },
            title = { Text("新增子项目") },
            text = {
                Column {
                    Field(name.value, { name.value = it }, "子项目名称 *")
                    Field(code.value, { code.value = it }, "子项目编号")
                    Field(desc.value, { desc.value = it }, "说明", singleLine = false, minLines = 2)
                }
            },
        )
    }
}

/** 人员变更后的提示：哪些改动已提交审核，其余已直接保存 */
fun staffToast(submitted: List<String>?): String =
    if (submitted.isNullOrEmpty()) "已保存"
    else "已保存，" + submitted.joinToString("、") { STAFF_LABEL[it] ?: it } + "已提交审核，通过后生效"

/**
 * Maps field keys found in submitted to display labels; staffToast shows any unknown key as it is.
 * For example, listOf("ownerId") gives "已保存，负责人变更已提交审核，通过后生效", while a null or empty list gives
 * "已保存".
 */
private val STAFF_LABEL = mapOf("memberIds" to "成员调整", "ownerId" to "负责人变更")
