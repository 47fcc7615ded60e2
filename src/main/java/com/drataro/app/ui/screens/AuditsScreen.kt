/*
 * Renders the audit screen: a Scaffold whose body is AuditsContent, plus a text-input dialog shown
 * while `deciding` holds an audit and an approve-or-reject flag. The tab, reload counter, deciding
 * state, context, scope and NavController are all created here and handed to AuditsContent, which
 * owns the list. The dialog clears `deciding` on dismiss, and on confirm hands off to
 * AuditActionHandler with the same state. AuditCard draws one audit with unread styling, status,
 * current approvers, a payload note and decision details, and reports taps through callbacks.
 * `open` maps an audit's targetType to the sample, project or BOM route it concerns.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.drataro.app.Routes
import com.drataro.app.data.Audit
import com.drataro.app.ui.TopBar
import com.drataro.app.ui.TextInputDialog
import com.drataro.app.ui.Tag
import com.drataro.app.ui.fmtTime
import com.drataro.app.ui.Brand

/**
 * Maps status codes to display labels. AuditCard falls back to the raw code for any status not
 * listed here.
 */
private val RESULT = mapOf("PENDING" to "待审核", "APPROVED" to "已通过", "REJECTED" to "已驳回")

// Rejected creations leave no target behind to open.
val GONE_WHEN_REJECTED = setOf("PROJECT_CREATE", "SUBPROJECT_CREATE")

@Composable
fun AuditsScreen(nav: NavController) {
    // The context and coroutine scope are captured once and shared by both AuditsContent and
    // AuditActionHandler.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 0 means "pending for me", 1 "processed" and 2 "mine" (AuditTabs). rememberSaveable keeps
    // the chosen tab across recreation.
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // Bumping this counter changes a key of rememberLoad in AuditsContent, which reloads the
    // list. A successful decision does this.
    val reload = remember { mutableIntStateOf(0) }
    // Holds the audit being decided and whether the action is an approval. Non-null shows the
    // dialog below, and null hides it. It uses plain remember, unlike `tab`, so an open dialog
    // does not survive recreation.
    val deciding = remember { mutableStateOf<Pair<Audit, Boolean>?>(null) }

    Scaffold(topBar = { TopBar("审核", onBack = { nav.popBackStack() }) }) { pad ->
        AuditsContent(pad, tab, reload, ctx, nav, scope, deciding)
    }

    // Destructures the pair. For example, an audit with approve = false gets the reject label
    // prefix and a required reason field.
    deciding.value?.let { (a, approve) ->
        val label = "${if (approve) "通过：" else "驳回："}${a.title}"
        val field = if (approve) "审核意见（可选）" else "驳回原因 *"
        // A rejection needs a reason, and its label is starred. An approval comment is optional.
        TextInputDialog(
            title = label,
            label = field,
            required = !approve,
            onDismiss = { deciding.value = null },
            // Closes the dialog and decides through auditDecision, which reloads the list.
            onConfirm = AuditActionHandler(scope, ctx, deciding, approve, a, reload)
        )
    }
}

/**
 * Chooses the destination by targetType. Project-family types prefer projectId and fall back to
 * targetId, so a PROJECT_CREATE audit with a null projectId opens the project whose id is
 * targetId. BOM_FREEZE navigates only when projectId is present. In that case, and for any
 * unlisted type, the tap does nothing.
 */
fun open(nav: NavController, a: Audit) {
    when (a.targetType) {
        "SAMPLE_CREATE", "SAMPLE_MOVE", "SAMPLE_UPDATE", "COST", "SCRAP", "TASK_CREATE" ->
            nav.navigate(Routes.sample(a.targetId))
        "PROJECT_CLOSE", "PROJECT_OWNER", "PROJECT_CREATE", "PROJECT_MEMBER",
        "SUBPROJECT_CREATE", "BUDGET" ->
            nav.navigate(Routes.project(a.projectId ?: a.targetId))
        "BOM_FREEZE" ->
            if (a.projectId != null) nav.navigate(Routes.boms(a.projectId, a.targetId))
    }
}

/** 审核卡片：层次化标题 + 待我审批动作按钮 + 发起方追问（reminder）。 */
@Composable
fun AuditCard(
    audit: Audit,
    isNewAudit: Boolean,
    onOpen: () -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    canDecide: Boolean,
    onRemind: (() -> Unit)? = null
) {
    // isNewAudit means its notice is unread. It drives the darker text, tinted background,
    // higher elevation, brand stripe and unread badge.
    val titleColor = if (isNewAudit) Color(0xFF10151C) else Color(0xFF5A6470)
    val subColor = Color(if (isNewAudit) 0xFF5A6470 else 0xFF9AA3AE)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = if (isNewAudit) Color(0xFFEAF2FE) else Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isNewAudit) 3.dp else 1.dp)
    ) {
        // IntrinsicSize.Min sizes the row to its content, which lets the fillMaxHeight stripe
        // match the text column's height instead of having no bounded height to fill.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
            // The stripe is always 4dp wide and is only made transparent for read audits, so the
            // text keeps the same indent either way.
            Box(
                Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(if (isNewAudit) Brand else Color.Transparent)
            )
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (isNewAudit) {
                        Box(Modifier.size(8.dp).background(Color(0xFFE34D59), CircleShape))
                        Text(
                            "未读",
                            color = Color(0xFFE34D59),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .background(Color(0xFFFFECEE), CircleShape)
                                .padding(horizontal = 7.dp, vertical = 1.dp)
                        )
                    }
                    // Falls back to the raw targetType when the audit carries no display label.
                    Tag(audit.targetLabel ?: audit.targetType)
                    // weight(1f) gives the title all the remaining width, which keeps the status
                    // tag pinned to the end of the row.
                    Text(
                        audit.title, modifier = Modifier.weight(1f),
                        fontWeight = if (isNewAudit) FontWeight.Bold else FontWeight.Normal,
                        color = titleColor
                    )
                    // The status tag is hidden when canDecide, since those rows are all
                    // pending.
                    if (!canDecide) {
                        val statusText = RESULT[audit.status] ?: audit.status
                        val tag = audit.status
                        // Any status other than APPROVED or REJECTED gets the amber colour,
                        // including PENDING and unknown codes.
                        val statusColor = when (tag) {
                            "APPROVED" -> Color(0xFF67C23A)
                            "REJECTED" -> Color.Red
                            else -> Color(0xFFE6A23C)
                        }
                        Tag(statusText, statusColor)
                    }
                }
                Text(
                    "申请人 ${audit.applicant?.name ?: "-"} · ${fmtTime(audit.createdAt)}",
                    color = subColor, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
                // Off the pending tab, a pending audit lists its current approvers. The step suffix,
                // for example "第 2/3 步", appears only when stepCount > 0. An empty approver list
                // shows a hint to configure the audit flow instead.
                if (!canDecide && audit.status == "PENDING") {
                    val next = audit.next.orEmpty()
                    val names = next.joinToString("、") { it.name }
                    val extra = if (audit.stepCount > 0) " · 第 ${audit.stepNo}/${audit.stepCount} 步" else ""
                    // Blankness is tested on the joined string, so a list whose names are all
                    // empty also shows the configuration hint and amber colour.
                    val text = if (names.isNotBlank()) "当前审核：$names$extra" else "还没有审核人，请联系管理员设置审核流程"
                    Text(
                        text, color = if (names.isNotBlank()) Brand else Color(0xFFE6A23C),
                        fontSize = 12.sp, fontWeight = if (names.isNotBlank()) FontWeight.Medium else FontWeight.Normal,
                        modifier = Modifier.padding(top = 3.dp)
                    )
                }
                // The note is read only when the payload is a JSON object whose "note" field is a
                // primitive. A missing field, JSON null, an array or a nested object yields null,
                // and no line is shown.
                val note = audit.payload?.takeIf { it.isJsonObject }
                    ?.asJsonObject?.get("note")?.takeIf { it.isJsonPrimitive }?.asString
                if (!note.isNullOrBlank()) {
                    Text("说明：$note", color = titleColor, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp))
                }
                if (audit.auditor != null) {
                    // The comment is appended only when non-null. An empty comment still adds the
                    // " · " separator.
                    val tail = audit.comment?.let { " · $it" } ?: ""
                    Text("审核人 ${audit.auditor.name} · ${fmtTime(audit.decidedAt)}$tail",
                        color = subColor, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                }
                // Decision buttons appear only in canDecide mode and are right-aligned by the End
                // arrangement.
                if (canDecide) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
                    ) {
                        // This button reuses onOpen, so it goes to the same place as tapping the
                        // card.
                        OutlinedButton(onClick = onOpen) { AuditTargetLabel(audit)(this) }
                        OutlinedButton(
                            onClick = onReject,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Red)
                        ) { Text("驳回") }
                        // COST audits get no approve button here, leaving only the open and reject
                        // actions.
                        if (audit.targetType != "COST") {
                            Button(onClick = onApprove) { Text("通过") }
                        }
                    }
                }
                // The remind row appears only when the caller passes a callback. The default null
                // hides it.
                if (onRemind != null) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
                    ) {
                        OutlinedButton(onClick = onRemind) { Text("催审") }
                    }
                }
            }
        }
    }
}
