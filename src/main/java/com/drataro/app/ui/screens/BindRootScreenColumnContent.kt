/*
 * Renders the body of the root-code binding screen: a card for the scanned empty code, a card for
 * choosing the target project, and a full-width bind button. The qr, projectId, name and arrived
 * holders are shared by the two section builders and the bind action, so whatever the sections
 * write is what bindRootBind receives.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.drataro.app.data.Project
import com.drataro.app.ui.LoadState
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.act
import kotlinx.coroutines.CoroutineScope

/** 绑定根空码：空码、绑定到哪、绑定按钮 */
@Composable
internal fun ColumnScope.BindRootScreenColumnContent(
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    ctx: Context,
    projectId: MutableState<Int?>,
    qr: MutableState<String>,
    name: MutableState<String>,
    arrived: MutableState<Boolean>,
    nav: NavController,
    projects: LoadState<List<Project>>,
) {
            SectionCard("空码") { bindRootQrSection(nav = nav, qr = qr) }

            SectionCard("绑定到") {
                bindRootProjectSection(
                    projects = projects,
                    projectId = projectId,
                    name = name,
                    arrived = arrived,
                )
            }

            // For example, busy false, qr "A1" and projectId 7 give true, while an empty qr or a
            // null projectId gives false; the button also turns off while busy is true.
            val canBind = !busy.value && qr.value.isNotEmpty() && projectId.value != null
            Button(
                onClick = remember(scope, ctx, projectId, qr, name, arrived, nav) {
                    {
                        act(
                            scope = scope,
                            ctx = ctx,
                            busy = busy,
                        ) {
                            bindRootBind(
                                ctx = ctx,
                                nav = nav,
                                projectId = projectId,
                                qr = qr,
                                name = name,
                                arrived = arrived,
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp).height(48.dp),
                enabled = canBind,
            ) { BindRootButtonLabel() }
}
