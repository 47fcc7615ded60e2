/*
 * Renders the BOM screen body: a picker over the BOM list, a horizontally scrolling row of version
 * chips for the chosen BOM, and the detail view of the loaded version. The caller holds all
 * selection state. This code reads bomId, versionId and version, and reports changes only through
 * the setter callbacks. Choosing a BOM also pushes that BOM's last version id, so the caller is
 * expected to load version from versionId.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.drataro.app.data.Bom
import com.drataro.app.data.BomItem
import com.drataro.app.data.BomVersion
import com.drataro.app.data.BomVersionBrief
import com.drataro.app.ui.BOM_STATUS
import com.drataro.app.ui.LoadState
import com.drataro.app.ui.Picker

@Composable
internal fun BomListContent(
    list: List<Bom>,
    bomId: Int?,
    setBomId: (Int?) -> Unit,
    versionId: Int?,
    setVersionId: (Int?) -> Unit,
    version: LoadState<BomVersion?>,
    setShowFreeze: (Boolean) -> Unit,
    setShowDerive: (Boolean) -> Unit,
    setShowCompare: (Boolean) -> Unit,
    setShowAddItem: (Boolean) -> Unit,
    setEditItem: (BomItem?) -> Unit,
) {
    // With no BOMs, only the empty-state hint is drawn and the rest is skipped.
    if (list.isEmpty()) {
        Empty("还没有 BOM，点右上角新建；项目结稿后会自动生成研发 BOM")
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // bom is null when bomId is null or matches no entry; the chips are then hidden, but a
        // loaded version still renders.
        val bom = list.firstOrNull { it.id == bomId }

        Column(Modifier.padding(horizontal = 12.dp)) {
            Picker(
                "BOM",
                list.map { it.id to (it.name + (it.subProject?.let { sp -> "（${sp.name}）" } ?: "")) },
                bomId,
                { id ->
                    setBomId(id)
                    // Switching BOM selects its latest version
                    val b = list.firstOrNull { it.id == id }
                    // The last entry of versions counts as latest; an unknown id or an empty
                    // version list sets the version id to null.
                    setVersionId(b?.versions?.lastOrNull()?.id)
                },
                false,
            )
        }

        if (bom != null) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is selected only when versionId is non-null and equals its id, so a null
                // selection highlights no chip.
                bom.versions.forEach { v ->
                    FilterChip(
                        selected = versionId != null && v.id == versionId,
                        onClick = { setVersionId(v.id) },
                        label = { versionHeaderLabel(v) },
                    )
                }
            }
        }

        val v = version.data
        if (v != null) {
            // Item edits are forwarded only while the status is DEVELOPING; taps in any other
            // status are ignored.
            VersionView(
                v,
                { setShowFreeze(true) },
                { setShowDerive(true) },
                { setShowCompare(true) },
                { setShowAddItem(true) },
                { item -> if (v.status == "DEVELOPING") setEditItem(item) },
            )
        }
    }
}

/** 版本切换条的标签：版本号 + 状态 */
@Composable
fun versionHeaderLabel(v: BomVersionBrief) {
    // A status missing from BOM_STATUS falls back to its raw code.
    Text("${v.version} · ${BOM_STATUS[v.status] ?: v.status}")
}
