package com.drataro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Project
import com.drataro.app.data.SampleTask
import com.drataro.app.data.Session
import com.drataro.app.ui.Field
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.LoadState
import com.drataro.app.ui.MessageCenter
import com.drataro.app.ui.PROJECT_STATUS
import com.drataro.app.ui.Picker
import com.drataro.app.ui.Tag
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.act
import com.drataro.app.ui.projectStatusColor
import com.drataro.app.ui.rememberLoad

// ===================== 首页：我的项目 / 全部项目 / 我的任务 =====================

@Composable
fun HomeScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val menu = remember { mutableStateOf(false) }
    val pwdDialog = remember { mutableStateOf(false) }
    val advancing = remember { mutableStateOf<SampleTask?>(null) }
    val menuContent = remember { HomeMenuContent(scope, ctx, nav, menu, pwdDialog) }
    val openProject = remember { { p: Project -> nav.navigate(Routes.project(p.id)) } }

    Scaffold(topBar = {
        TopBar("项目管理") {
            IconButton(onClick = { nav.navigate(Routes.scan(false)) }) { Icon(Icons.Default.QrCodeScanner, "扫码") }
            IconButton(onClick = { nav.navigate("audits") }) {
                val unread = MessageCenter.pendingUnread + MessageCenter.mineUnread
                BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) { Icon(Icons.Default.Notifications, "审核") }
            }
            Box {
                IconButton(onClick = { menu.value = true }) { Icon(Icons.Default.MoreVert, "更多") }
                DropdownMenu(menu.value, { menu.value = false }) { with(menuContent) { Content() } }
            }
        }
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            TabRow(selectedTabIndex = tab) {
                listOf("我的项目", "全部项目", "我的任务").forEachIndexed { i, label ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
                }
            }
            when (tab) {
                0 -> ProjectList(rememberLoad { Session.api.myProjects() }, openProject)
                1 -> {
                    var keyword by rememberSaveable { mutableStateOf("") }
                    var status by rememberSaveable { mutableStateOf<String?>(null) }
                    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Field(keyword, { keyword = it }, "关键字", Modifier.weight(1f))
                        Column(Modifier.weight(1f).padding(start = 8.dp)) {
                            Picker("状态", PROJECT_STATUS.toList(), status, { status = it })
                        }
                    }
                    ProjectList(rememberLoad(keyword, status.orEmpty()) {
                        Session.api.projects(keyword.trim().ifBlank { null }, status)
                    }, openProject)
                }
                else -> {
                    val st = rememberLoad { Session.api.myTasks() }
                    LoadBox(st) { list ->
                        if (list.isEmpty()) Empty("暂无任务")
                        else LazyColumn(Modifier.fillMaxSize()) {
                            items(list.size, key = MyTasksKey({ it.id }, list),
                                contentType = MyTasksContentType(MyTasksDefaultContentType, list)) { i ->
                                Column(Modifier.padding(horizontal = 12.dp, vertical = 5.dp)) {
                                    MyTasksItemContent(list, i, nav, advancing)
                                }
                            }
                        }
                    }
                    advancing.value?.let { AdvanceDialog(it, advancing) { st.reload() } }
                }
            }
        }
    }

    if (pwdDialog.value) {
        val old = remember { mutableStateOf("") }
        val new = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { pwdDialog.value = false },
            title = { Text("修改密码") },
            text = { Column {
                OutlinedTextField(old.value, { old.value = it }, Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text("原密码") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(new.value, { new.value = it }, Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text("新密码") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
            } },
            confirmButton = {
                Button(enabled = old.value.isNotBlank() && new.value.isNotBlank() && !busy.value, onClick = {
                    act(scope, ctx, busy) { ChangePasswordAction(ctx, old, new, pwdDialog).submit() }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { pwdDialog.value = false }) { Text("取消") } },
        )
    }
}

@Composable
private fun ProjectList(st: LoadState<List<Project>>, onClick: (Project) -> Unit) {
    LoadBox(st) { list ->
        val item = remember(list) { ProjectItem(list, onClick) }
        if (list.isEmpty()) Empty("暂无项目")
        else LazyColumn(Modifier.fillMaxSize()) {
            items(list.size, key = ProjectListKey({ (it as Project).id }, list),
                contentType = ProjectListContentType(ProjectListDefaultContentType, list)) { i ->
                with(item) { Item(i) }
            }
        }
    }
}

/** 任务推进：填写进度百分比与说明；我的任务与样品的任务页共用。 */
@Composable
fun AdvanceDialog(t: SampleTask, advancing: MutableState<SampleTask?>, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    var percent by remember(t) { mutableStateOf(t.progress.toString()) }
    val note = remember(t) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { advancing.value = null },
        title = { Text("任务推进：${t.title}") },
        text = { Column {
            Field(percent, { percent = it }, "进度（%）", decimal = true)
            Field(note.value, { note.value = it }, "说明", singleLine = false, minLines = 2)
        } },
        confirmButton = {
            Button(enabled = !busy.value, onClick = {
                act(scope, ctx, busy) {
                    advanceTaskProgress(t, percent.trim().toDoubleOrNull()?.toInt(), ctx, { advancing.value = null; onDone() }, note)
                }
            }) { Text("提交") }
        },
        dismissButton = { TextButton(onClick = { advancing.value = null }) { Text("取消") } },
    )
}

/** 项目卡片：名称、编号、状态、阶段、负责人与到样进度。 */
@Composable
fun ProjectCard(project: Project, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(project.name, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                Tag(PROJECT_STATUS[project.status] ?: project.status, projectStatusColor(project.status))
            }
            val sub = listOfNotNull(project.code, project.stage?.name, project.owner?.name?.let { "负责人 $it" })
            if (sub.isNotEmpty()) Text(sub.joinToString("  "), color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            project.progress?.let { pr ->
                LinearProgressIndicator(
                    progress = { if (pr.total > 0) pr.arrived.toFloat() / pr.total else 0f },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                Text("到样 ${pr.arrived}/${pr.total}", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}
