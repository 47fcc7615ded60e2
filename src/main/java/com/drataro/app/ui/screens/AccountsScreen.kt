/*
 * Shows the user list from the session's API, a card that swaps the screen for the
 * permission-group editor, and a dialog for creating or editing a user. The screen keeps three
 * pieces of UI state: the account being edited, whether a new one is being created, and whether
 * the grant editor is open. It also keeps a counter that each successful save increments and that
 * is passed as the key to rememberLoad. The dialog seeds its own field state from the account and
 * sends a field map through act to createUser or updateUser. saveGrants sends role-to-key ticks
 * and applies the grants the server returns to the session.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.data.Account
import com.drataro.app.data.PermSave
import com.drataro.app.data.Session
import com.drataro.app.ui.Field
import com.drataro.app.ui.LoadBox
import com.drataro.app.ui.ROLE_LABEL
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.act
import com.drataro.app.ui.rememberLoad
import com.drataro.app.ui.toast

/**
 * 角色说明，显示在账号对话框里每个角色勾选项的下方。
 */
private val ROLE_DESC = mapOf(
    "ADMIN" to "全部功能，可管理账号和角色",
    "PM" to "具体功能在「设置权限组」里勾选",
    "ENGINEER" to "具体功能在「设置权限组」里勾选",
    "AUDITOR" to "具体功能在「设置权限组」里勾选",
    "FINANCE" to "具体功能在「设置权限组」里勾选",
    "PROCUREMENT" to "具体功能在「设置权限组」里勾选",
)

/**
 * Renders either the grant editor or the account list, with a dialog laid over the list while an
 * account is opened or created.
 */
@Composable
fun AccountsScreen(nav: NavController) {
    // Incremented by both dialogs' onSaved and used as the load key below, so a save leads to a
    // fresh users() load.
    var refresh by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf<Account?>(null) }
    var creating by remember { mutableStateOf(false) }
    var editingGrants by remember { mutableStateOf(false) }

    // Keyed on refresh; the users it yields fill the LazyColumn inside LoadBox.
    val st = rememberLoad(refresh) { Session.api.users() }

    // Registered before the early return, so while the editor is shown the system back button
    // closes it instead of popping the navigation stack.
    BackHandler(enabled = editingGrants) { editingGrants = false }
    // Returning here skips the Scaffold and both dialogs, so the editor fully replaces the screen
    // while editing and creating keep their values.
    if (editingGrants) { GrantEditor { editingGrants = false }; return }

    Scaffold(
        topBar = { TopBar("权限管理", { nav.popBackStack() }) },
        floatingActionButton = {
            FloatingActionButton(onClick = { creating = true }) { Icon(Icons.Default.Add, null) }
        },
    ) { pad ->
        LoadBox(st, Modifier.padding(pad)) { users ->
            LazyColumn(Modifier.fillMaxSize()) {
                // A fixed first row ahead of the users that opens the grant editor rather than an
                // account.
                item {
                    Card(onClick = { editingGrants = true }, modifier = Modifier.fillMaxWidth()) {
                        ListItem(
                            headlineContent = { Text("权限组") },
                            supportingContent = { Text("用户 ↔ 权限点（具体功能）") }
                        )
                    }
                }
                items(users) { u ->
                    Card(
                        onClick = { editing = u }, modifier = Modifier.fillMaxWidth()
                    ) {
                        // Roles are joined with " / " and shown by their ROLE_LABEL text, falling
                        // back to the raw code, so roles ["ADMIN", "X"] show ADMIN's label
                        // followed by "X"; inactive users get a grey status.
                        ListItem(
                            headlineContent = { Text(u.name) },
                            supportingContent = {
                                Text("@${u.username} · ${u.roles.joinToString(" / ") { ROLE_LABEL[it] ?: it }}")
                            },
                            trailingContent = {
                                Text(
                                    if (u.active) "启用" else "停用",
                                    color = if (u.active) Color.Unspecified else Color.Gray
                                )
                            }
                        )
                    }
                }
            }
        }
    }

    // Dismissing only clears the selection, while saving also bumps refresh so the list reflects
    // the change.
    editing?.let { u ->
        AccountDialog(u, onDismiss = { editing = null }, onSaved = { editing = null; refresh++ })
    }
    if (creating) {
        AccountDialog(null, onDismiss = { creating = false }, onSaved = { creating = false; refresh++ })
    }
}

/** 权限组编辑器。 */
@Composable
private fun GrantEditor(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on Unit, unlike the user list, so no save on this screen changes its key.
    val st = rememberLoad(Unit) { Session.api.permissions() }
    Scaffold(topBar = { TopBar("权限组", onClose) }) { pad ->
        LoadBox(st, Modifier.padding(pad)) { p ->
            AccountsScreenGrantEditorContent(scope, ctx, onClose)(p)
        }
    }
}

/**
 * Saves a snapshot of the ticked keys of every role and applies the saved grants to this session,
 * so the menus follow them at once. The editor closes only if the save returns; on failure act
 * shows the error and the editor stays open with the ticks kept, so the user can retry.
 */
suspend fun saveGrants(grants: Map<String, List<String>>, ctx: Context, onClose: () -> Unit) {
    val saved = Session.api.savePermissions(PermSave(grants.toMap()))
    // The session takes the grants the server returned, not the local ticks that were sent.
    Session.applyGrants(saved.grants)
    toast(ctx, "已保存")
    onClose()
}

@Composable
private fun AccountDialog(
    acct: Account?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Handed to act and read by the save button's enabled check.
    val busy = remember { mutableStateOf(false) }
    // These remember calls take no key, so the fields are seeded once from acct; a new user starts
    // with empty fields and active set to true.
    val username = remember { mutableStateOf(acct?.username ?: "") }
    val name = remember { mutableStateOf(acct?.name ?: "") }
    val phone = remember { mutableStateOf(acct?.phone ?: "") }
    // Starts empty even for an existing account, because a blank value means the password is left
    // unchanged.
    val pass = remember { mutableStateOf("") }
    val active = remember { mutableStateOf(acct?.active ?: true) }
    // The roles are copied into a state list, so ticking boxes does not touch acct.roles until the
    // save is sent.
    val roles = remember { mutableStateListOf<String>().apply { addAll(acct?.roles ?: emptyList()) } }
    // Save needs a non-blank name and no running request; a new user also needs a username and a
    // password of at least six characters. For example, username "li", name "Li" and password
    // "12345" keep it disabled, while an edit ignores both checks.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        Button(onClick = {
            act(scope, ctx, busy) {
                // Only the username is trimmed, and a blank phone is sent as null; a new user is
                // sent without an "active" entry.
                if (acct == null) Session.api.createUser(
                    mapOf(
                        "username" to username.value.trim(),
                        "name" to name.value, "phone" to phone.value.ifBlank { null }, "password" to pass.value, "roles" to roles
                    )
                )
                // A typed password resets the account's password; left blank it is not sent.
                else Session.api.updateUser(
                    acct.id,
                    mapOf("name" to name.value, "phone" to phone.value.ifBlank { null }, "roles" to roles, "active" to active.value) +
                        (if (pass.value.isNotBlank()) mapOf("password" to pass.value) else emptyMap())
                )
                // Reached only after the create or update call returns; if the call throws, the
                // dialog stays open.
                onSaved()
            }
        }, enabled = !busy.value && name.value.isNotBlank()
                && (acct != null || (username.value.isNotBlank() && pass.value.length >= 6))
        ) { Text("保存") }
    }, dismissButton = {
        TextButton(onClick = onDismiss) { Text("取消") }
    }, title = { Text(if (acct == null) "新建用户" else "编辑权限") }, text = {
        Column {
            // Disabled when editing, since the update map does not send a username.
            Field(
                username.value, {
                    username.value = it
                }, "用户名", enabled = acct == null
            )
            Field(name.value, { name.value = it }, "姓名 *")
            Field(phone.value, { phone.value = it }, "电话")
            // Masks the typed text, and its label switches between a required initial password and
            // an optional reset.
            OutlinedTextField(
                pass.value, {
                    pass.value = it
                }, label = {
                    Text(
                        if (acct == null) "初始密码 *（至少6位）" else "重置密码（留空不改）"
                    )
                }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            )
            // 角色多选
            ROLE_LABEL.forEach { (code, label) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { if (code in roles) roles.remove(code) else roles.add(code) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row click flips membership, while the checkbox adds or removes according
                    // to its new value; codes the account holds that are missing from ROLE_LABEL
                    // get no checkbox and stay in roles unchanged.
                    Checkbox(checked = code in roles, onCheckedChange = {
                        if (it) roles.add(code) else roles.remove(code)
                    })
                    Column {
                        // A code with no ROLE_DESC entry shows an empty description line.
                        Text(label); Text(
                        ROLE_DESC[code] ?: "",
                        color = Color.Gray, fontSize = 11.sp
                    )
                    }
                }
            }
            // Only existing accounts get the switch, since the create request does not send the
            // active flag.
            if (acct != null) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("启用", Modifier.weight(1f)); Switch(
                checked = active.value,
                onCheckedChange = { active.value = it })
            }
        }
    })
}
