/*
 * Renders the project picker, the product name field and the arrival switch, writing directly into
 * the caller's state holders that `bindRootBind` later submits. Picking a project overwrites the
 * name, so a custom name has to be typed after the pick.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.drataro.app.data.Project
import com.drataro.app.ui.Field
import com.drataro.app.ui.LoadState
import com.drataro.app.ui.Picker

/** 选项目 + 名称 + 到样开关。 */
@Composable
internal fun ColumnScope.bindRootProjectSection(
    projects: LoadState<List<Project>>,
    projectId: MutableState<Int?>,
    name: MutableState<String>,
    arrived: MutableState<Boolean>,
) {
    val projList = projects.data.orEmpty()
    // The hint shows only when loading has finished with no projects. While loading, an empty list
    // shows no message.
    if (projList.isEmpty() && !projects.loading) {
        Text("没有待绑定产品码的项目。请先在电脑端或这里新建项目。", color = Color.Gray)
    }
    Picker(
        "项目 *", projList.map { it.id to it.name },
        projectId.value,
        {
            projectId.value = it
            // 选中项目后，名称默认填为该项目名称
            name.value = projList.firstOrNull { p -> p.id == it }?.name ?: ""
        },
        false,
    )
    Field(name.value, { name.value = it }, "产品名称，默认同项目名称")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("产品已到样（已贴码）")
            Text("还没到样就保持关闭", fontSize = 12.sp, color = Color.Gray)
        }
        // The switch's value is sent as "ARRIVED" when on and "PENDING" when off.
        Switch(arrived.value, { arrived.value = it })
    }
}
