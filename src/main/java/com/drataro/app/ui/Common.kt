/*
 * Shared Compose building blocks and formatting helpers for the app's screens: a theme and top bar
 * in the brand color, label maps and colors for status codes, cards, fields, pickers and dialogs.
 * Loading goes through rememberLoad, which fills a LoadState that LoadBox renders in one of three
 * ways: as content, as an error with a retry button, or as a spinner. Calling reload on that state
 * runs the loader again. User actions go through act, which launches a coroutine behind a busy
 * flag and turns exceptions into toasts. The pickers take their choices from whatever Session
 * holds when they compose.
 */
package com.drataro.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drataro.app.data.Dict
import com.drataro.app.data.Sample
import com.drataro.app.data.Session
import com.drataro.app.data.errorMessage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

val Brand = Color(0xFF1F4E9E)

/**
 * Each map turns a raw server code into a display label. A code not in the map gives null from a
 * lookup, so the caller picks the fallback.
 */
val PROJECT_STATUS = mapOf(
    "PENDING" to "立项审核中", "ACTIVE" to "进行中", "CLOSING" to "结稿审核中",
    "CLOSED" to "已结稿", "ARCHIVED" to "已归档",
)
val BOM_STATUS = mapOf("DEVELOPING" to "在研", "REVIEWING" to "审核中", "FROZEN" to "已冻结")
val AUDIT_STATE = mapOf("NONE" to "无需审核", "PENDING" to "待审核", "APPROVED" to "已通过", "REJECTED" to "已驳回")
val EVENT_LABEL = mapOf(
    "CREATE" to "登记", "ARRIVE" to "到样", "STATUS" to "状态变更", "STAGE" to "阶段变更",
    "HANDOVER" to "交接", "USE" to "使用记录", "AUDIT" to "审核", "SCRAP" to "报废",
    "ITERATE" to "迭代", "UPDATE" to "修改", "NOTE" to "备注", "MEDIA" to "上传照片",
)
val ROLE_LABEL = mapOf(
    "ADMIN" to "管理员", "PM" to "项目经理", "ENGINEER" to "工程师",
    "AUDITOR" to "总工程师", "FINANCE" to "财务", "PROCUREMENT" to "采购",
)

@Composable
fun PmsTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Brand,
        secondary = Color(0xFFFFB020),
        surfaceVariant = Color(0xFFF1F4F9),
    ),
    content = content,
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title, maxLines = 1) },
        navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Brand, titleContentColor = Color.White,
            navigationIconContentColor = Color.White, actionIconContentColor = Color.White,
        ),
    )
}

/**
 * Every field is Compose state, so composables that read it recompose when it changes. loading
 * starts true, so the first frame shows a spinner before any result arrives.
 */
class LoadState<T> {
    var data: T? by mutableStateOf(null)
    var loading by mutableStateOf(true)
    var error: String? by mutableStateOf(null)
    var version by mutableIntStateOf(0)
        private set
    /**
     * Only rememberLoad's LaunchedEffect watches version, so bumping it restarts the loader
     * without changing the keys.
     */
    fun reload() { version++ }
}

// Runs block again whenever the keys change or reload() bumps the version.
@Composable
fun <T> rememberLoad(vararg keys: Any?, block: suspend () -> T): LoadState<T> {
    // A change in keys discards the old state, and its data with it, so the new load starts empty
    // rather than showing the previous key's result.
    val state = remember(*keys) { LoadState<T>() }
    LaunchedEffect(state, state.version) {
        state.loading = true
        // error is cleared only on success. A failed refresh keeps the earlier data and sets error
        // beside it.
        try { state.data = block(); state.error = null }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { state.error = errorMessage(e) }
        state.loading = false
    }
    return state
}

@Composable
fun <T> LoadBox(state: LoadState<T>, modifier: Modifier = Modifier, content: @Composable (T) -> Unit) {
    Box(modifier.fillMaxSize()) {
        val data = state.data
        // Data takes priority over error. When a reload fails after an earlier success, the old
        // content stays on screen and the error text is not shown.
        if (data != null) {
            content(data)
        } else if (state.error != null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.error!!, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.padding(4.dp))
                // Remembering the lambda per state gives the button the same callback across
                // recompositions.
                val retry = remember(state) { { state.reload() } }
                OutlinedButton(retry) { Text("重试") }
            }
        } else {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
        // While a reload runs over existing data, a small spinner sits at the top instead of
        // replacing the content.
        if (data != null && state.loading) {
            CircularProgressIndicator(Modifier.align(Alignment.TopCenter).padding(8.dp))
        }
    }
}

fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
/**
 * Both functions would compile to a static toast(Context, String) in the same file class, so this
 * one gets a different JVM name to avoid the clash.
 */
@JvmName("toastOn") fun Context.toast(msg: String) = toast(this, msg)

/**
 * A single process-wide flag. Any act call made without its own busy state waits on this one, so
 * such actions block each other across screens.
 */
private val sharedBusy = mutableStateOf(false)

// Skips the action while busy is set; failures are shown as a toast.
fun CoroutineScope.act(ctx: Context, busy: MutableState<Boolean>? = null, block: suspend () -> Unit): Job = launch {
    // The check and set run inside the launched coroutine. A skipped call returns before the try,
    // so it never resets a flag held by the running action.
    val b = busy ?: sharedBusy
    if (b.value) return@launch
    b.value = true
    // finally clears the flag on success, failure and cancellation alike, so a thrown error cannot
    // leave the action locked.
    try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(ctx, errorMessage(e)) } finally { b.value = false }
}

/**
 * Same clash-avoidance as toastOn: the extension and this plain function share one JVM signature.
 */
@JvmName("actIn") fun act(scope: CoroutineScope, ctx: Context, busy: MutableState<Boolean>? = null, block: suspend () -> Unit): Job = scope.act(ctx, busy, block)

private val timeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
private val dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")
/**
 * Instant.parse accepts only ISO-8601 instants with a zone designator or offset. Null or
 * unparseable input falls back to "-" rather than throwing. The result is shown in the device's
 * default zone.
 */
fun fmtTime(iso: String?): String =
    iso?.let { runCatching { timeFmt.format(Instant.parse(it).atZone(ZoneId.systemDefault())) }.getOrNull() } ?: "-"

fun fmtDate(iso: String?): String =
    iso?.let { runCatching { dateFmt.format(Instant.parse(it).atZone(ZoneId.systemDefault())) }.getOrNull() } ?: "-"

/**
 * The format uses the default locale for grouping and the decimal mark. For example, 1234.5
 * becomes "¥1,234.50" in an English locale.
 */
fun money(v: Double?): String = if (v == null) "-" else "¥" + "%,.2f".format(v)
/**
 * Hyphens are stripped before the last six characters are taken, so "AB-12-3456" becomes
 * "AB123456" and then "PMS 123456". Codes shorter than six characters are kept whole.
 */
fun shortCode(code: String?): String = code?.let { "PMS " + it.replace("-", "").takeLast(6) } ?: "-"

/**
 * Any status other than the three listed, including unknown ones, is gray.
 */
fun projectStatusColor(status: String): Color = when (status) {
    "ACTIVE" -> Color(0xFF67C23A)
    "PENDING", "CLOSING" -> Color(0xFFE6A23C)
    else -> Color.Gray
}

/**
 * The Android parser throws on null or malformed text such as a missing '#'. runCatching turns any
 * failure into the fallback, so dictionary colors from the server cannot crash rendering.
 */
fun parseColor(hex: String?, fallback: Color = Color(0xFF909399)): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)

@Composable
fun Tag(text: String, color: Color = Brand) {
    // The background is the same color at 12% alpha, so one color argument gives a tinted pill
    // whose text matches it.
    Text(
        text = text,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 12.sp,
    )
}

@Composable
fun StatusTag(dict: Dict?) {
    if (dict != null) Tag(dict.name, parseColor(dict.color))
}

@Composable
fun ArrivalTag(s: Sample) {
    // superseded is checked first, so a sample that is both superseded and pending shows only the
    // superseded tag. Neither flag shows nothing.
    when {
        s.superseded -> Tag("已被迭代", Color.Gray)
        s.pending -> Tag("待到样", Color(0xFFE6A23C))
    }
}

@Composable
fun InfoRow(label: String, value: String?, onClick: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(88.dp), color = Color.Gray)
        Text(
            value?.ifBlank { null } ?: "-",
            Modifier.weight(1f).let { if (onClick != null) it.clickable(onClick = onClick) else it },
            color = if (onClick != null) Brand else Color.Unspecified,
        )
    }
}

@Composable
fun SectionCard(title: String? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp),
    ) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
            if (title != null) Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 6.dp))
            content()
        }
    }
}

@Composable
fun Field(
    value: String, onChange: (String) -> Unit, label: String,
    modifier: Modifier = Modifier, decimal: Boolean = false,
    singleLine: Boolean = true, minLines: Int = 1, enabled: Boolean = true,
) {
    OutlinedTextField(
        value = value, onValueChange = onChange,
        label = { Text(label) }, enabled = enabled, singleLine = singleLine, minLines = minLines,
        keyboardOptions = if (decimal) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        modifier = modifier.fillMaxWidth().padding(vertical = 4.dp),
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <K : Any> Picker(label: String, options: List<Pair<K, String>>, value: K?, onSelect: (K?) -> Unit, allowEmpty: Boolean = true, enabled: Boolean = true) {
    val expanded = remember { mutableStateOf(false) }
    // A disabled picker ignores the box's expand requests, so it can never open.
    ExposedDropdownMenuBox(expanded.value, { if (enabled) expanded.value = it }, Modifier.padding(vertical = 4.dp)) {
        OutlinedTextField(
            value = options.find { it.first == value }?.second ?: "",
            onValueChange = {}, readOnly = true, enabled = enabled,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // ExposedDropdownMenu is a member of the box's scope, which is why it needs no import.
        ExposedDropdownMenu(expanded.value, { expanded.value = false }) {
            // The blank item reports null, letting the user clear the choice. Without allowEmpty a
            // set value cannot be unset from here.
            if (allowEmpty) DropdownMenuItem(
                text = { Text("") },
                onClick = { onSelect(null); expanded.value = false },
            )
            options.forEach { (v, l) ->
                DropdownMenuItem(text = { Text(l) }, onClick = { onSelect(v); expanded.value = false })
            }
        }
    }
}

@Composable
fun UserPicker(label: String, value: Int?, onSelect: (Int?) -> Unit, allowEmpty: Boolean = true) {
    Picker(label, Session.users.map { it.id to it.name }, value, onSelect, allowEmpty = allowEmpty)
}

@Composable
fun StagePicker(value: Int?, onSelect: (Int?) -> Unit, allowEmpty: Boolean = true) {
    // active compared with false treats a null flag as active, so only items explicitly marked
    // inactive are hidden.
    Picker("阶段", Session.dicts.stages.filter { it.active != false }.map { it.id to it.name }, value, onSelect, allowEmpty = allowEmpty)
}

@Composable
fun StatusPicker(value: Int?, onSelect: (Int?) -> Unit, allowEmpty: Boolean = true, includeScrap: Boolean = true) {
    Picker(
        "状态",
        Session.dicts.statuses.filter { it.active != false && (includeScrap || it.isScrap != true) }.map { it.id to it.name },
        value, onSelect, allowEmpty = allowEmpty,
    )
}

@Composable
fun ConfirmDialog(title: String, text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The dialog does not close itself on confirm. The caller must hide it inside onConfirm or
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { Text(text) },
    )
}

@Composable
fun TextInputDialog(
    title: String, label: String, required: Boolean = false,
    initialValue: String = "", onDismiss: () -> Unit, onConfirm: (String) -> Unit,
) {
    // Remembered without keys, so initialValue is read only on first composition. A later change
    // from the caller does not reset text that has been typed.
    val text = remember { mutableStateOf(initialValue) }
    // The lambda reads text.value at click time, so it always submits the latest trimmed input,
    // even though it is remembered per onConfirm.
    val submit = remember(onConfirm) { { onConfirm(text.value.trim()) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(submit, enabled = !required || text.value.isNotBlank()) { Text("确定") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { Field(text.value, { text.value = it }, label, singleLine = false, minLines = 2) },
    )
}

@Composable
fun ScrollColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The padding comes after verticalScroll, so it adds space at the end of the scrolled content
    // rather than shrinking the viewport.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

// Depth-first listing of the sample tree, paired with each node's depth.
fun flatten(nodes: List<Sample>, depth: Int = 0, out: MutableList<Pair<Sample, Int>> = mutableListOf()): List<Pair<Sample, Int>> {
    // Each node is added before its children, and one shared list is passed down the recursion.
    // Null children count as empty. For example, roots A (with child B) and C give
    // [(A,0),(B,1),(C,0)]. The default out argument is a new list for each top-level call.
    for (n in nodes) { out += n to depth; flatten(n.children.orEmpty(), depth + 1, out) }
    return out
}
