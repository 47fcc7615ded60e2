/*
 * Draws the project screen's top-bar actions: a refresh button and, once a project is loaded, an
 * overflow menu. Most menu items close the menu and set one of the caller's Boolean flags for the
 * caller to react to, while BOM navigation and archiving act directly. Which items appear depends
 * on canUpdate, canDelete and the project's status.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Project
import com.drataro.app.data.Session
import com.drataro.app.ui.act
import kotlinx.coroutines.CoroutineScope

/** 项目顶栏：刷新 + 更多菜单 */
@Composable
fun RowScope.ProjectTopBarActions(
    project: Project?,
    refresh: MutableIntState,
    menu: MutableState<Boolean>,
    nav: NavController,
    id: Int,
    canUpdate: Boolean,
    canDelete: Boolean,
    scope: CoroutineScope,
    ctx: Context,
    editing: MutableState<Boolean>,
    adjusting: MutableState<Boolean>,
    members: MutableState<Boolean>,
    closing: MutableState<Boolean>,
) {
    // Incrementing refresh.intValue is the refresh signal, also used by MembersSaveAction and the
    // archive item; its number is never read here.
    IconButton(onClick = remember { { refresh.intValue++ } }) { Icon(Icons.Filled.Refresh, "刷新") }
    // The null check also lets the status checks below use project without further null handling.
    if (project != null) {
        IconButton(onClick = remember { { menu.value = true } }) { Icon(Icons.Filled.MoreVert, "更多") }
        DropdownMenu(expanded = menu.value, onDismissRequest = remember { { menu.value = false } }) {
            // Keyed on nav and id so the lambda is rebuilt when they change; unkeyed items keep
            // the state holders captured in the first composition.
            DropdownMenuItem(text = { Text("BOM管理") }, onClick = remember(nav, id) { { menu.value = false; nav.navigate(Routes.boms(id)) } })
            if (canUpdate) DropdownMenuItem(text = { Text("编辑") }, onClick = remember { { menu.value = false; editing.value = true } })
            if (canUpdate) DropdownMenuItem(text = { Text("调整预算") }, onClick = remember { { menu.value = false; adjusting.value = true } })
            if (canUpdate) DropdownMenuItem(text = { Text("项目成员") }, onClick = remember { { menu.value = false; members.value = true } })
            // From this menu a project can be closed only while ACTIVE and archived only once
            // CLOSED.
            if (canUpdate && project.status == "ACTIVE")
                DropdownMenuItem(text = { Text("关闭项目") }, onClick = remember { { menu.value = false; closing.value = true } })
            if (canDelete && project.status == "CLOSED")
                DropdownMenuItem(text = { Text("删除（归档）") }, onClick = remember(scope, ctx, id) {
                    {
                        menu.value = false
                        // Archiving is a status update, not a delete; refresh is bumped only after
                        // updateProject returns normally.
                        scope.act(ctx) { Session.api.updateProject(id, mapOf("status" to "ARCHIVED")); refresh.intValue++ }
                    }
                })
        }
    }
}
