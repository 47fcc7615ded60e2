/*
 * Renders the copies tab as a stack of section cards in the caller's column, built from the data
 * of one sample. The busy flag and the dialog states (movingMain, scrapMain, editing and
 * scrapping) belong to the caller. This class only passes them on, so child composables can set
 * them and open or close the caller's dialogs. onChanged is passed to the children in the same
 * way, so the caller learns when a copy or the main item is changed.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.data.Sample
import com.drataro.app.data.SampleCopy
import com.drataro.app.ui.SectionCard
import kotlinx.coroutines.CoroutineScope

/**
 * Scrollable body of the copies tab: the add card, the main copy, every spare copy
 * and, if there are any, the other items of the same model.
 */
internal class CopiesTabContent(
    private val s: Sample,
    private val onAdd: () -> Unit,
    private val mainAlive: Boolean,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onChanged: () -> Unit,
    private val movingMain: MutableState<Boolean>,
    private val scrapMain: MutableState<Boolean>,
    private val editing: MutableState<SampleCopy?>,
    private val scrapping: MutableState<SampleCopy?>,
    private val nav: NavController,
) {
    @Composable
    operator fun invoke(
        scrollColumn: ColumnScope,
    ) {
        SectionCard(content = {
            AddCopyCardContent(
                onAdd,
                s,
            )
        })
        SectionCard(title = "第 1 件（主件·本节点登记的码）", content = {
            CopiesTabCardContent(
                s,
                mainAlive,
                busy,
                scope,
                ctx,
                onChanged,
                movingMain,
                scrapMain,
            )
        })
        // A null copies list is treated as empty. The gray hint below is then shown, and the loop
        // draws no cards.
        val list = s.copies ?: emptyList()
        if (list.isEmpty()) {
            Text(
                text = "还没有备用件。生产出多件时，可以给每一件扫一个新码单独登记。",
                color = Color.Gray,
                fontSize = 13.sp,
                modifier = Modifier.padding(16.dp),
            )
        }
        // Each spare copy gets its own card titled with its seq value, in list order. The list is
        // not sorted here, so the titles can appear in any numeric order.
        for (c in list) {
            SectionCard(title = "第 ${c.seq} 件", content = {
                CopiesTabRow(
                    c,
                    busy,
                    scope,
                    ctx,
                    s,
                    onChanged,
                    editing,
                    scrapping,
                )
            })
        }
        // A null or empty sameModel list hides this card entirely. When it is shown, the title
        // counts the entries, so three entries put 3 in the title.
        val sameModel = s.sameModel ?: emptyList()
        if (sameModel.isNotEmpty()) {
            SectionCard(title = "同型号的其它实物（" + sameModel.size + " 个节点）", content = {
                SampleDetailCopiesContent(
                    sameModel,
                    nav,
                )
            })
        }
    }
}
