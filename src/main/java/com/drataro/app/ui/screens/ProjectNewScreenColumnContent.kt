/*
 * Builds the form body for creating a project, with each field writing straight into its
 * MutableState holder. A submit button sends those values to Session.api.createProject through
 * act, together with busy. When initialQr is given, it is shown in the form and sent with the
 * request; otherwise a hint says the code is bound after the project exists. After the create call
 * returns, a toast is shown and navigation moves to the new project.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Session
import com.drataro.app.ui.Field
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.StagePicker
import com.drataro.app.ui.act
import com.drataro.app.ui.Brand
import com.drataro.app.ui.toast
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.ProjectNewScreenColumnContent(
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    ctx: Context,
    initialQr: String?,
    nav: NavController,
    name: MutableState<String>,
    code: MutableState<String>,
    stageId: MutableState<Int?>,
    budget: MutableState<String>,
    description: MutableState<String>,
) {
            SectionCard("项目信息") {
                Field(name.value, { name.value = it }, "项目名称 *")
                Field(code.value, { code.value = it }, "项目编号")
                StagePicker(stageId.value, { stageId.value = it })
                Field(budget.value, { budget.value = it }, "预算（元）", decimal = true)
                Field(description.value, { description.value = it }, "描述", singleLine = false, minLines = 2)
                // 带着产品码进来就显示它，否则提示建好项目后再绑定
                if (initialQr != null) {
                    Text("产品码：$initialQr", color = Brand, fontSize = 13.sp)
                } else {
                    Text(
                        "产品码不在这里填。项目建好后，扫一个空码，绑定为这个项目的产品码。",
                        color = Color.Gray, fontSize = 12.sp,
                    )
                }
            }
            // Blank names are rejected, so "  " keeps the button disabled; the button is also off
            // while busy is true.
            val canSubmit = !busy.value && name.value.isNotBlank()
            Button(
                onClick = remember(scope, ctx, initialQr, nav) {
                    {
                        act(
                            scope = scope,
                            ctx = ctx,
                            busy = busy,
                        ) {
                            val p = Session.api.createProject(
                                mapOf(
                                    "name" to name.value.trim(),
                                    "code" to code.value.trim(),
                                    "description" to description.value.trim(),
                                    "budget" to budget.value.toDoubleOrNull(),
                                    "stageId" to stageId.value,
                                    "qr" to initialQr,
                                )
                            )
                            // Reached only if createProject returns without throwing, since these
                            // steps run in order inside the block.
                            toast(ctx, "已提交立项，审核通过后才能看到")
                            // Pops the top back-stack entry before opening the project by the id
                            // the create call returned.
                            nav.popBackStack()
                            nav.navigate(Routes.project(p.id))
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(16.dp).height(48.dp),
                enabled = canSubmit,
            ) { ProjectSubmitLabel(busy.value) }
}
