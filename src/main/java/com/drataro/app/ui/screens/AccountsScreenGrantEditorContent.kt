/*
 * Renders a scrollable editor of permission grants per role from a PermConfig and saves the
 * result. The user's ticks live in a remembered state map keyed by role, which is seeded from the
 * config once, changed by tapping rows, and read again when the screen redraws. The save button
 * hands that map, with the context and close callback, to saveGrants inside scope.act.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drataro.app.data.PermConfig
import com.drataro.app.ui.ROLE_LABEL
import com.drataro.app.ui.act
import kotlinx.coroutines.CoroutineScope

class AccountsScreenGrantEditorContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(cfg: PermConfig) {
        val grantEdits = remember {
            mutableStateMapOf<String, List<String>>().apply {
                // Only roles listed in cfg.roles get a key; a role with no entry in cfg.grants
                // starts with an empty list.
                cfg.roles.forEach { role -> this[role] = cfg.grants[role] ?: emptyList() }
            }
        }
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
        ) {
            Text("按查看、修改、审核、删除分别勾选。不分配角色的人只能查看和扫码登记。管理员不受这里限制。", color = Color.Gray, fontSize = 13.sp)
            cfg.roles.forEach { role ->
                val roleName = ROLE_LABEL[role] ?: role
                Text(roleName, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
                // Starting from an empty string makes the first non-blank group print a header.
                // Blank groups neither print one nor reset this value, so groups A, blank, A show
                // a single header A.
                var currentGroup: String? = ""
                cfg.permissions.forEach { perm ->
                    if (perm.group.isNotBlank() && perm.group != currentGroup) {
                        currentGroup = perm.group
                        Text(perm.group, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    // Read from the state map, so a toggle redraws this checkbox.
                    val granted = grantEdits[role]?.contains(perm.key) == true
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Toggle the permission and store a fresh list so the state map records the change
                                    val set = (grantEdits[role] ?: emptyList()).toMutableSet()
                                    // add returns false when the key is already present, so [view]
                                    // with view tapped becomes [].
                                    if (!set.add(perm.key)) set.remove(perm.key)
                                    // The list is rebuilt from a set, so its order may differ from
                                    // before.
                                    grantEdits[role] = set.toList()
                                },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null handler leaves the checkbox display-only; the row's click is the
                        // single toggle path.
                        Checkbox(checked = granted, onCheckedChange = null)
                        Text(perm.name, modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
            Button(
                onClick = { scope.act(context) { saveGrants(grantEdits, context, onClose) } },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) {
                Text("保存")
            }
        }
    }
}
