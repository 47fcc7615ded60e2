/*
 * Lists suppliers fetched through Session.api.dictList and lets the user add or edit one in a
 * dialog. SuppliersScreen keeps which row is being edited and whether a new one is being added,
 * and turns them into one dialog target. SupplierDialog holds its own field state and sends a
 * create or an update, then calls onSaved. onSaved closes the dialog, bumps the refresh counter
 * handed to rememberLoad, and starts a base-data reload whose failure is ignored.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.data.Dict
import com.drataro.app.data.Session
import com.drataro.app.ui.Field
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.act
import com.drataro.app.ui.rememberLoad
import com.drataro.app.ui.toast
import kotlinx.coroutines.launch

// ===================== 供应商维护 =====================

@Composable
fun SuppliersScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf<Dict?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Each increment changes the key given to rememberLoad. onSaved increments it so the supplier
    // list is queried again after a save.
    var refresh by remember { mutableIntStateOf(0) }
    val st = rememberLoad(refresh) { Session.api.dictList("suppliers") }

    Scaffold(
        topBar = { TopBar("供应商", { nav.popBackStack() }) },
        floatingActionButton = { FloatingActionButton(onClick = { adding = true }) { Icon(Icons.Default.Add, "新增") } }
    ) { inPad ->
        LoadBox(st, Modifier.padding(inPad)) { list ->
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by id, so ids in the list must be unique. Compose rejects
                // duplicate keys in a lazy list.
                items(list, key = { it.id }) { row ->
                    // 点行进入编辑
                    Column(Modifier.fillMaxWidth().clickable { editing = row }.padding(horizontal = 16.dp, vertical = 12.dp)) {
                        Text(row.name, fontWeight = FontWeight.Medium)
                        // Missing parts are dropped before joining. For example, contact "Li" with
                        // a null phone gives "Li", and both null give "".
                        val tags = listOfNotNull(row.contact, row.phone).joinToString("  ")
                        // The grey second line appears only when there is contact text or active
                        // is explicitly false. A null active is treated as enabled here.
                        if (tags.isNotBlank() || (row.active == false)) {
                            Text(tags + if (row.active == false) "  已停用" else "", color = Color.Gray, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }

    // editing wins over adding. When only adding is set, Dict(0, "") stands for a new supplier,
    // and id 0 is the marker SupplierDialog checks.
    val target = editing ?: if (adding) Dict(0, "") else null
    if (target != null) {
        // Both callbacks clear editing and adding, so any close or save makes target null and
        // removes the dialog.
        SupplierDialog(row = target, onDismiss = { editing = null; adding = false }, onSaved = {
            // 保存后后台刷新基础数据，失败忽略
            scope.launch { runCatching { Session.loadBase() } }
            editing = null; adding = false; refresh++; toast(ctx, "已保存")
        })
    }
}

@Composable
private fun SupplierDialog(row: Dict, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope(); val ctx = LocalContext.current
    val busy = remember { mutableStateOf(false) }
    // A new row starts with an empty name, which keeps the Save button disabled until something is
    // typed.
    var name by remember { mutableStateOf(if (row.id == 0) "" else row.name) }
    var contact by remember { mutableStateOf(row.contact ?: "") }
    var phone by remember { mutableStateOf(row.phone ?: "") }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(if (row.id == 0) "新增供应商" else "编辑供应商") },
        text = { Column {
            Field(name, { name = it }, "名称 *")
            Field(contact, { contact = it }, "联系人")
            Field(phone, { phone = it }, "电话")
        } },
        confirmButton = { Button(enabled = name.isNotBlank() && !busy.value, onClick = { act(scope, ctx, busy) {
            // Fields are trimmed, and empty contact or phone is sent as an empty string rather
            // than null.
            val body = mapOf("name" to name.trim(), "contact" to contact.trim(), "phone" to phone.trim(),
                // active 原样回传，缺省为启用
                "active" to (row.active ?: true))
            // 新建用 createDict，编辑用 updateDict
            if (row.id != 0) Session.api.updateDict("suppliers", row.id, body) else Session.api.createDict("suppliers", body)
            // Reached only if the create or update call returns without throwing, so a failed
            // request never closes the dialog through onSaved.
            onSaved()
        } }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } })
}
