/*
 * Renders the project and placement section of the new-sample form inside a column, turning loaded
 * projects, the sample tree and the chosen project into pickers. Each user choice is written
 * straight into caller-owned MutableState holders, so the caller reads the results from those
 * holders. The project choice resets every dependent selection, and the mode chips decide whether
 * the node picker feeds parentId or sourceId.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drataro.app.data.Project
import com.drataro.app.data.Sample
import com.drataro.app.ui.LoadState
import com.drataro.app.ui.Picker

/**
 * 新建样品页面中"项目 / 挂载位置"区块的内容。
 *
 * - 项目选择：切换项目时清空父节点和子项目，迭代源重置为 [from]。
 * - FROM==null（新建）时可在两种新建方式之间切换：
 *     - "挂在某节点下"：选的是**父节点**，新样品成为它的子节点；
 *     - "迭代已有样品"：选迭代源节点，新码接替该节点在树上的位置，可选复制原节点的资料。
 *   已被替代（superseded）的样品不进候选。
 * - 子项目：仅当所选项目有非 PENDING 的子项目时显示，可选填。
 */
internal class SampleNewScreenSectionContent(
    private val projects: LoadState<List<Project>>,
    private val tree: LoadState<List<Pair<Sample, Int>>>,
    private val project: LoadState<Project>,
    private val from: Int?,
    private val projectId: MutableState<Int?>,
    private val parentId: MutableState<Int?>,
    private val subProjectId: MutableState<Int?>,
    private val iterateMode: MutableState<Boolean>,
    private val sourceId: MutableState<Int?>,
    private val copyDocs: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Draw() {
        // Until projects finish loading, data is null and the picker gets an empty list of
        // id-to-name pairs.
        val projectOptions = projects.data?.map { it.id to it.name } ?: emptyList()
        // 切换项目：清空父节点和子项目，迭代源回到 from
        Picker(
            "项目 *",
            projectOptions,
            projectId.value,
            { id ->
                projectId.value = id
                // The old parent and sub-project came from the previous project's tree and
                // children, so they would not match the new project.
                parentId.value = null
                subProjectId.value = null
                // This resets to from, not null, so a screen opened with from keeps its fixed
                // source while a new sample clears it.
                sourceId.value = from
            },
            false,
            enabled = from == null,
        )

        // 新建方式二选一：仅 FROM==null（新建）时显示。切回挂载模式时清空迭代源。
        if (from == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(
                    selected = !iterateMode.value,
                    onClick = {
                        iterateMode.value = false
                        sourceId.value = null
                    },
                    label = { Text("挂在某节点下") },
                )
                // Entering iterate mode leaves parentId unchanged; only sourceId is used in this
                // branch.
                FilterChip(
                    selected = iterateMode.value,
                    onClick = { iterateMode.value = true },
                    label = { Text("迭代已有样品") },
                )
            }
        }

        // 候选节点：已被替代（superseded）的样品不进候选。
        val nodes = (tree.data ?: emptyList()).filter { !it.first.superseded }

        // When from is set the chips are hidden, so iterateMode keeps the caller's value, and the
        // source picker then shows from but cannot be changed.
        if (iterateMode.value) {
            // 迭代源：新码接替所选节点在树上的位置。
            NodePicker("迭代自哪个节点 *", nodes, sourceId.value, { sourceId.value = it }, enabled = from == null)
            Text(
                text = "新码将接替该节点在树上的原位置，原节点的子节点会挂到新节点下。",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            // "复制原节点的资料"：勾选后把原节点的资料复制到新节点。
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = copyDocs.value,
                    onCheckedChange = { copyDocs.value = it },
                )
                Text("复制原节点的资料（装配说明 / SOP 等）")
            }
        } else {
            // 父节点：新样品挂到所选节点下面。
            NodePicker("挂在哪个节点下面 *", nodes, parentId.value, { parentId.value = it })
            Text(
                text = "选产品码，新样品在第二级。选下面任意样品，新样品就成为它的子节点，可以一直往下挂。",
                color = Color.Gray,
                fontSize = 12.sp,
            )
        }

        // 子项目：仅在选中的项目有非 PENDING 的子项目时展示，可选填。切换项目时清空（见项目选择回调）。
        val children = project.data?.children ?: emptyList()
        // Status is compared as a raw string: with children A (ACTIVE) and B (PENDING), only A is
        // offered.
        val selectableChildren = children.filter { it.status != "PENDING" }
        // If no child qualifies, the picker is hidden, but subProjectId keeps its value; only a
        // project change clears it.
        if (selectableChildren.isNotEmpty()) {
            val subOptions = selectableChildren.map { it.id to it.name }
            Picker("子项目", subOptions, subProjectId.value, { subProjectId.value = it })
        }
    }
}
