/*
 * State and answers of the PMS server stand-in (development and tests only; see PmsServer.kt).
 * Everything lives in memory and every answer is computed from this state and the request. The JSON
 * shapes follow the app's data classes in com.drataro.app.data (built here as maps).
 */
package stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import java.net.URLConnection
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Properties
import java.util.UUID

private class User(val id: Int, val username: String, var name: String, var phone: String?, var roles: List<String>, var password: String, var active: Boolean = true)
private class DictRow(val id: Int, val type: String, var name: String, var sort: Int, var active: Boolean = true, var color: String? = null,
              var isTerminal: Boolean = false, var isScrap: Boolean = false, var contact: String? = null, var phone: String? = null)
private class Label(val id: Int, val code: String, var sampleId: Int? = null, var copyId: Int? = null)
private class Project(val id: Int, var name: String, var code: String?, var description: String?, var status: String, val parentId: Int?,
              var stageId: Int?, var ownerId: Int, var budget: Double?, var memberIds: List<Int>, val createdAt: String)
private class Sample(val id: Int, var name: String, val projectId: Int, var subProjectId: Int?, var parentId: Int?, var isRoot: Boolean,
             val labelId: Int, var arrival: String, var arrivedAt: String?, var stageId: Int?, var statusId: Int?, var makerId: Int?,
             var ownerId: Int?, val createdById: Int, var description: String?, var auditStatus: String, val createdAt: String,
             val mediaIds: MutableList<Int>, val iterationOfId: Int? = null, val copyDocs: Boolean = false) {
    var lastActiveAt = createdAt; var auditorId: Int? = null; var supplierId: Int? = null; var unitPrice: Double? = null
    var costPending = false; var quantity = 1; var superseded = false
}
private class Copy(val id: Int, val sampleId: Int, val seq: Int, val labelId: Int, var arrival: String, var arrivedAt: String?, var statusId: Int?,
           var ownerId: Int?, var location: String?, var note: String?, val createdById: Int, val createdAt: String) {
    var auditStatus = "NONE"; var scrappedAt: String? = null
}
private class Event(val id: Int, val sampleId: Int, val type: String, val from: String?, val to: String?, val note: String?, val location: String?,
            val operatorId: Int, val receiverId: Int?, val at: String, val mediaIds: List<Int>)
private class Scan(val id: Int, val userId: Int, val device: String?, val lat: Double?, val lng: Double?, val result: String, val sampleId: Int?, val at: String)
private class Task(val id: Int, val sampleId: Int, var title: String, var standard: String?, var assigneeId: Int?, var dueAt: String?, val createdById: Int, val createdAt: String) {
    var progress = 0; var doneAt: String? = null; var visible = false; val logs = mutableListOf<Map<String, Any?>>()
}
private class Cost(val id: Int, val sampleId: Int, val type: String?, val amount: Double, val supplier: String?, val note: String?, val at: String, val byId: Int)
private class Bom(val id: Int, val projectId: Int, val subProjectId: Int?, val name: String)
private class BomVer(val id: Int, val bomId: Int, val version: String, var status: String, var note: String?, val byId: Int, val at: String, val basedOnId: Int?) {
    var frozenById: Int? = null; var frozenAt: String? = null
}
private class Item(val id: Int, val versionId: Int, var level: Int, var partNo: String, var name: String, var spec: String?, var qty: Double,
           var unit: String?, var unitPrice: Double?, var supplier: String?, var refDes: String?, var sampleId: Int?)
private class Doc(val id: Int, val sampleId: Int, var title: String, var categoryId: Int?, val byId: Int, val versions: MutableList<DocVer> = mutableListOf())
private class DocVer(val id: Int, val version: Int, val note: String?, val at: String, val byId: Int, val fileIds: List<Int>, val steps: List<Pair<String?, List<Int>>>)
private class MediaRow(val id: Int, val kind: String, val mime: String, val name: String, val bytes: ByteArray)
private class Upload(val id: String, val name: String, val mime: String, val size: Long, val chunkSize: Int, val total: Int, val parts: MutableMap<Int, ByteArray> = mutableMapOf())
private class Audit(val id: Int, val type: String, val targetId: Int, val projectId: Int?, val title: String, val applicantId: Int,
            val nextIds: List<Int>, val payload: JsonObject, val createdAt: String) {
    var status = "PENDING"; var auditorId: Int? = null; var comment: String? = null; var decidedAt: String? = null
}
private class Release(val code: Int, val name: String, val note: String, val file: File)

// ---- requests and routing ----
private class Req(val p: Map<String, String>, val q: Map<String, String>, val raw: ByteArray, val contentType: String?, private val user: User?) {
    val me: User get() = user ?: throw HttpError(401, "请先登录")
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
    }
    fun id(name: String = "id"): Int = p[name]?.toIntOrNull() ?: notFound()
    fun qInt(k: String): Int? = q[k]?.toIntOrNull()
}

private class Route(val method: String, val segs: List<String>, val open: Boolean, val handler: Req.() -> Any?) {
    fun match(path: List<String>): Map<String, String>? {
        if (path.size != segs.size) return null
        val p = HashMap<String, String>()
        for (i in segs.indices) {
            val s = segs[i]
            if (s.startsWith("{")) p[s.trim('{', '}')] = path[i] else if (s != path[i]) return null
        }
        return p
    }
}

private fun decode(s: String, path: Boolean = false): String = URLDecoder.decode(if (path) s.replace("+", "%2B") else s, "UTF-8")

private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

// ---- reading request bodies (Gson parses every number as a double; blank strings count as absent) ----
private fun JsonObject.el(k: String): JsonElement? = get(k)?.takeUnless { it.isJsonNull }
private fun JsonObject.str(k: String): String? = el(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
private fun JsonObject.text(k: String): String? = str(k)?.trim()?.takeIf { it.isNotEmpty() }
private fun JsonObject.dbl(k: String): Double? = text(k)?.toDoubleOrNull()
private fun JsonObject.int(k: String): Int? = dbl(k)?.toInt()
private fun JsonObject.bool(k: String): Boolean? = text(k)?.toBooleanStrictOrNull()
private fun JsonObject.ints(k: String): List<Int> = el(k)?.takeIf { it.isJsonArray }?.asJsonArray
    ?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()?.toInt() } ?: emptyList()

/** The first file part of a multipart/form-data body: name, mime and bytes. */
private fun multipartFile(raw: ByteArray, contentType: String?): Triple<String, String?, ByteArray> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
        ?.takeIf { it.isNotEmpty() } ?: bad("请用 multipart/form-data 上传文件")
    val text = String(raw, Charsets.ISO_8859_1) // one char per byte, so binary content survives
    for (part in text.split("--$boundary")) {
        val headEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
        val head = part.substring(0, headEnd)
        val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
        val mime = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(head)?.groupValues?.get(1)?.trim()
        val data = part.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        return Triple(String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8), mime, data)
    }
    bad("没有收到文件")
}

internal class Store(releasesDir: File) {
    private var seq = 0
    private fun nid() = ++seq
    private fun now() = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    private val users = linkedMapOf<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val dicts = linkedMapOf<Int, DictRow>()
    private val labels = linkedMapOf<Int, Label>()
    private val projects = linkedMapOf<Int, Project>()
    private val samples = linkedMapOf<Int, Sample>()
    private val copies = linkedMapOf<Int, Copy>()
    private val events = mutableListOf<Event>()
    private val scans = mutableListOf<Scan>()
    private val tasks = linkedMapOf<Int, Task>()
    private val costs = linkedMapOf<Int, Cost>()
    private val boms = linkedMapOf<Int, Bom>()
    private val versions = linkedMapOf<Int, BomVer>()
    private val items = linkedMapOf<Int, Item>()
    private val docs = linkedMapOf<Int, Doc>()
    private val media = linkedMapOf<Int, MediaRow>()
    private val uploads = HashMap<String, Upload>()
    private val audits = linkedMapOf<Int, Audit>()
    private val reads = HashMap<Int, MutableSet<String>>()
    private val devices = HashMap<Pair<Int, String>, String>()
    private val permissions = mutableListOf<Map<String, String>>()
    private val grants = linkedMapOf<String, List<String>>()
    private val releases: List<Release>
    private val routes = mutableListOf<Route>()

    companion object {
        val ROLES = listOf("ADMIN", "PM", "ENGINEER", "AUDITOR", "FINANCE", "PROCUREMENT")
        val DICT_TYPES = listOf("stages", "statuses", "docCategories", "suppliers")
        val TARGET_LABEL = mapOf(
            "PROJECT_CREATE" to "立项", "SUBPROJECT_CREATE" to "子项目", "PROJECT_CLOSE" to "结稿", "BUDGET" to "预算",
            "PROJECT_MEMBER" to "成员", "SAMPLE_CREATE" to "样品登记",
            "TASK_CREATE" to "任务", "SCRAP" to "报废", "BOM_FREEZE" to "BOM冻结", "COST" to "成本",
        )
        val RESULT = mapOf("APPROVED" to "已通过", "REJECTED" to "已驳回")
    }

    init {
        seed()
        releases = (releasesDir.listFiles { f -> f.name.endsWith(".apk") } ?: emptyArray()).mapNotNull { apk ->
            val props = File(apk.parentFile, apk.name.removeSuffix(".apk") + ".properties").takeIf { it.exists() } ?: return@mapNotNull null
            val p = Properties().apply { props.reader(Charsets.UTF_8).use { load(it) } }
            Release(p.getProperty("versionCode").trim().toInt(), p.getProperty("versionName", "").trim(), p.getProperty("note", "").trim(), apk)
        }
        routes()
    }

    // ================= seed =================
    private fun seed() {
        listOf("admin" to "系统管理员", "pm" to "王项目", "engineer" to "李工程", "auditor" to "赵总工", "finance" to "钱财务", "procurement" to "孙采购")
            .forEachIndexed { i, (u, n) -> nid().let { users[it] = User(it, u, n, null, listOf(ROLES[i]), "123456") } }
        fun dict(type: String, name: String, color: String? = null, scrap: Boolean = false, contact: String? = null, phone: String? = null) =
            nid().let { dicts[it] = DictRow(it, type, name, dicts.values.count { d -> d.type == type } + 1, true, color, scrap, scrap, contact, phone) }
        listOf("方案", "EVT", "DVT", "PVT", "量产").forEach { dict("stages", it) }
        dict("statuses", "正常", "#67C23A"); dict("statuses", "测试中", "#409EFF"); dict("statuses", "维修中", "#E6A23C")
        dict("statuses", "已报废", "#909399", scrap = true)
        listOf("装配说明", "使用说明", "作业指导书").forEach { dict("docCategories", it) }
        dict("suppliers", "深圳华强电子", contact = "周经理", phone = "0755-12345678")
        dict("suppliers", "东莞精密结构件", contact = "吴经理", phone = "0769-87654321")
        for (i in 1..50) nid().let { labels[it] = Label(it, "QR-%04d".format(i)) }
        listOf(
            "project.view" to "查看项目" to "项目", "project.create" to "新建项目" to "项目", "project.update" to "修改项目" to "项目",
            "project.delete" to "删除项目" to "项目", "sample.create" to "登记样品" to "样品", "sample.update" to "修改样品" to "样品",
            "sample.delete" to "报废样品" to "样品", "task.manage" to "管理任务" to "任务", "bom.update" to "修改BOM" to "BOM",
            "finance.view" to "查看费用" to "财务", "procurement.update" to "填写成本/维护供应商" to "采购", "dict.update" to "维护字典" to "字典",
        ).forEach { (kn, g) -> permissions += mapOf("key" to kn.first, "name" to kn.second, "group" to g) }
        grants["ADMIN"] = permissions.map { it.getValue("key") }
        grants["PM"] = listOf("project.view", "project.create", "project.update", "project.delete", "sample.create", "sample.update",
            "sample.delete", "task.manage", "bom.update", "finance.view")
        grants["ENGINEER"] = listOf("project.view", "sample.create", "sample.update", "bom.update")
        grants["AUDITOR"] = listOf("project.view", "finance.view")
        grants["FINANCE"] = listOf("project.view", "finance.view")
        grants["PROCUREMENT"] = listOf("project.view", "finance.view", "procurement.update")
    }

    // ================= dispatch =================
    fun dispatch(method: String, uri: URI, auth: String?, contentType: String?, raw: ByteArray): Any? {
        val segs = uri.rawPath.trim('/').split('/').map { decode(it, true) }
        if (segs.firstOrNull() != "api") notFound("接口不存在")
        val path = segs.drop(1)
        val q = parseQuery(uri.rawQuery)
        for (r in routes) {
            if (r.method != method) continue
            val p = r.match(path) ?: continue
            val token = auth?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() } ?: q["token"]
            val user = token?.let { tokens[it] }?.let { users[it] }?.takeIf { it.active }
            if (!r.open && user == null) throw HttpError(401, "登录已过期，请重新登录")
            return r.handler(Req(p, q, raw, contentType, user))
        }
        notFound("接口不存在：$method ${path.joinToString("/")}")
    }

    private fun on(method: String, pattern: String, open: Boolean = false, h: Req.() -> Any?) {
        routes += Route(method, pattern.split('/'), open, h)
    }

    // ================= helpers =================
    private fun allows(u: User, key: String) = "ADMIN" in u.roles || u.roles.any { grants[it]?.contains(key) == true }
    private fun need(u: User, vararg keys: String) { if (keys.none { allows(u, it) }) forbidden() }
    private fun admin(u: User) { if ("ADMIN" !in u.roles) forbidden("只有管理员可以操作") }
    private fun manager(u: User) = "ADMIN" in u.roles || "PM" in u.roles || allows(u, "task.manage")

    private fun project(id: Int) = projects[id] ?: notFound("项目不存在")
    private fun sample(id: Int) = samples[id] ?: notFound("样品不存在")
    private fun visible(s: Sample) = s.auditStatus != "PENDING"
    private fun scrapStatus() = dicts.values.first { it.isScrap }.id
    private fun isoDate(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() }?.let {
        runCatching { LocalDate.parse(it).atStartOfDay(ZoneId.systemDefault()).toInstant().toString() }.getOrDefault(it)
    }

    private fun freeLabel(code: String?): Label {
        if (code.isNullOrBlank()) bad("请先扫码")
        val l = labels.values.find { it.code == code.trim() } ?: bad("不是本系统的二维码：$code")
        if (l.sampleId != null) bad("该二维码已被使用")
        return l
    }

    private fun event(s: Sample, type: String, by: User, note: String? = null, from: String? = null, to: String? = null,
                      location: String? = null, receiverId: Int? = null, mediaIds: List<Int> = emptyList()) {
        events += Event(nid(), s.id, type, from, to, note, location, by.id, receiverId, now(), mediaIds)
        s.lastActiveAt = now()
    }

    private fun audit(type: String, targetId: Int, projectId: Int?, title: String, by: User, payload: JsonObject = JsonObject(), role: String = "AUDITOR"): Audit {
        val a = Audit(nid(), type, targetId, projectId, title, by.id, users.values.filter { it.active && role in it.roles }.map { it.id }, payload, now())
        audits[a.id] = a
        return a
    }

    private fun payload(vararg kv: Pair<String, Any?>) = JsonObject().apply {
        kv.forEach { (k, v) -> when (v) { null -> {}; is Number -> addProperty(k, v); is Boolean -> addProperty(k, v); else -> addProperty(k, v.toString()) } }
    }

    private fun dropSample(s: Sample) {
        samples.remove(s.id)
        copies.values.removeIf { it.sampleId == s.id }
        labels.values.filter { it.sampleId == s.id }.forEach { it.sampleId = null; it.copyId = null }
        events.removeIf { it.sampleId == s.id }
    }

    private fun storeMedia(name: String, mime: String?, bytes: ByteArray): Map<String, Any?> {
        val m = mime?.takeIf { it.isNotBlank() && it != "application/octet-stream" } ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        val kind = when { m.startsWith("image/") -> "IMAGE"; m.startsWith("video/") -> "VIDEO"; else -> "FILE" }
        val row = MediaRow(nid(), kind, m, name, bytes)
        media[row.id] = row
        return mediaView(row.id)!!
    }

    // ================= views (JSON shapes of the app's data classes) =================
    private fun brief(id: Int?) = id?.let { users[it] }?.let { mapOf("id" to it.id, "name" to it.name, "username" to it.username) }
    private fun userInfo(u: User) = mapOf("id" to u.id, "username" to u.username, "name" to u.name, "roles" to u.roles)
    private fun account(u: User) = mapOf("id" to u.id, "username" to u.username, "name" to u.name, "phone" to u.phone, "roles" to u.roles, "active" to u.active)
    private fun dictView(id: Int?) = id?.let { dicts[it] }?.let {
        mapOf("id" to it.id, "name" to it.name, "sort" to it.sort, "active" to it.active, "color" to it.color, "isTerminal" to it.isTerminal,
            "isScrap" to it.isScrap, "contact" to it.contact, "phone" to it.phone)
    }
    private fun dictList(type: String, all: Boolean = false) = dicts.values.filter { it.type == type && (all || it.active) }.sortedBy { it.sort }.map { dictView(it.id) }
    private fun qrRef(labelId: Int) = labels[labelId]?.let { mapOf("id" to it.id, "code" to it.code) }
    private fun mediaView(id: Int) = media[id]?.let {
        mapOf("id" to it.id, "kind" to it.kind, "mime" to it.mime, "size" to it.bytes.size.toLong(), "originalName" to it.name)
    }
    private fun projectNamed(id: Int?) = id?.let { projects[it] }?.let { mapOf("id" to it.id, "name" to it.name) }
    private fun sampleNamed(id: Int?) = id?.let { samples[it] }?.let { mapOf("id" to it.id, "name" to it.name, "isRoot" to it.isRoot, "qrCode" to qrRef(it.labelId)) }
    private fun alive(c: Copy) = c.scrappedAt == null && dicts[c.statusId]?.isScrap != true
    private fun mainAlive(s: Sample) = dicts[s.statusId]?.isScrap != true
    private fun copiesOf(id: Int) = copies.values.filter { it.sampleId == id }.sortedBy { it.seq }
    private fun piecesAlive(s: Sample) = (if (mainAlive(s)) 1 else 0) + copiesOf(s.id).count(::alive)

    /** The iteration line of a sample, oldest first. */
    private fun chain(s: Sample): List<Sample> {
        var first = s
        while (true) first = first.iterationOfId?.let { samples[it] } ?: break
        val out = mutableListOf(first)
        while (true) out += samples.values.firstOrNull { it.iterationOfId == out.last().id && visible(it) } ?: break
        return out
    }

    private fun sameModel(s: Sample): List<Map<String, Any?>> {
        val line = chain(s).map { it.id }
        return samples.values.filter { it.id != s.id && it.projectId == s.projectId && visible(it) && it.name.trim().equals(s.name.trim(), true) }.map {
            mapOf("id" to it.id, "name" to it.name, "qrText" to labels[it.labelId]?.code, "arrival" to it.arrival, "status" to dictView(it.statusId),
                "stage" to dictView(it.stageId), "owner" to brief(it.ownerId), "superseded" to it.superseded,
                "relation" to if (it.id in line) "ITERATION" else "SAME_NAME",
                "pieceCount" to 1 + copiesOf(it.id).size, "piecesAlive" to piecesAlive(it), "mainAlive" to mainAlive(it))
        }
    }

    private fun copyView(c: Copy) = mapOf(
        "id" to c.id, "sampleId" to c.sampleId, "seq" to c.seq, "qrText" to labels[c.labelId]?.code, "qrCode" to qrRef(c.labelId),
        "arrival" to c.arrival, "arrivedAt" to c.arrivedAt, "status" to dictView(c.statusId), "owner" to brief(c.ownerId),
        "location" to c.location, "note" to c.note, "auditStatus" to c.auditStatus, "scrappedAt" to c.scrappedAt,
        "createdBy" to brief(c.createdById), "createdAt" to c.createdAt,
    )

    private fun sampleView(s: Sample): MutableMap<String, Any?> {
        val cps = copiesOf(s.id)
        val ms = s.mediaIds.mapNotNull(::mediaView)
        val same = sameModel(s)
        return linkedMapOf(
            "id" to s.id, "name" to s.name, "qrText" to labels[s.labelId]?.code, "qrCode" to qrRef(s.labelId), "projectId" to s.projectId,
            "subProjectId" to s.subProjectId, "parentId" to s.parentId, "isRoot" to s.isRoot, "superseded" to s.superseded,
            "arrival" to s.arrival, "arrivedAt" to s.arrivedAt, "project" to projectNamed(s.projectId), "subProject" to projectNamed(s.subProjectId),
            "parent" to sampleNamed(s.parentId), "iterationOf" to sampleNamed(s.iterationOfId), "stage" to dictView(s.stageId),
            "status" to dictView(s.statusId), "maker" to brief(s.makerId), "owner" to brief(s.ownerId), "auditor" to brief(s.auditorId),
            "createdBy" to brief(s.createdById), "supplierId" to s.supplierId, "supplier" to dicts[s.supplierId]?.name, "unitPrice" to s.unitPrice,
            "costPending" to s.costPending, "quantity" to s.quantity, "description" to s.description, "auditStatus" to s.auditStatus,
            "createdAt" to s.createdAt, "lastActiveAt" to s.lastActiveAt, "media" to ms, "photos" to ms.filter { it["kind"] != "FILE" },
            "copies" to cps.map(::copyView), "pieceCount" to 1 + cps.size, "piecesAlive" to piecesAlive(s), "mainAlive" to mainAlive(s),
            "sameModel" to same, "modelPieceCount" to 1 + cps.size + same.sumOf { it["pieceCount"] as Int }, "current" to !s.superseded,
            "_count" to mapOf("children" to samples.values.count { it.parentId == s.id && visible(it) },
                "scans" to scans.count { it.sampleId == s.id }, "documents" to docs.values.count { it.sampleId == s.id }),
        )
    }

    private fun projectView(p: Project, deep: Boolean = true): MutableMap<String, Any?> {
        val ss = samples.values.filter { (if (p.parentId == null) it.projectId == p.id else it.subProjectId == p.id) && visible(it) && !it.superseded }
        val ids = ss.map { it.id }.toSet()
        val sampleCost = ss.sumOf { (it.unitPrice ?: 0.0) * it.quantity }
        val otherCost = costs.values.filter { it.sampleId in ids }.sumOf { it.amount }
        val total = sampleCost + otherCost
        return linkedMapOf(
            "id" to p.id, "name" to p.name, "code" to p.code, "description" to p.description, "status" to p.status, "parentId" to p.parentId,
            "stage" to dictView(p.stageId), "stageId" to p.stageId, "owner" to brief(p.ownerId), "budget" to p.budget,
            "children" to if (deep) projects.values.filter { it.parentId == p.id }.map { projectView(it, false) } else null,
            "members" to p.memberIds.mapNotNull(::brief).map { mapOf("user" to it) },
            "root" to ss.firstOrNull { it.isRoot }?.let(::sampleView),
            "progress" to mapOf("total" to ss.size, "arrived" to ss.count { it.arrival == "ARRIVED" }, "pending" to ss.count { it.arrival != "ARRIVED" },
                "sampleCost" to sampleCost, "otherCost" to otherCost, "totalCost" to total, "budget" to p.budget,
                "budgetRate" to p.budget?.takeIf { it > 0 }?.let { total / it }),
            "createdAt" to p.createdAt,
        )
    }

    private fun auditView(a: Audit) = mapOf(
        "id" to a.id, "targetType" to a.type, "targetId" to a.targetId, "projectId" to a.projectId, "title" to a.title, "status" to a.status,
        "targetLabel" to TARGET_LABEL[a.type], "applicant" to brief(a.applicantId), "auditor" to brief(a.auditorId), "comment" to a.comment,
        "createdAt" to a.createdAt, "decidedAt" to a.decidedAt, "payload" to a.payload,
        "next" to if (a.status == "PENDING") a.nextIds.mapNotNull(::brief) else emptyList(), "stepNo" to 1, "stepCount" to 1,
    )

    private fun taskView(t: Task) = mapOf(
        "id" to t.id, "title" to t.title, "standard" to t.standard,
        "status" to when { t.progress >= 100 -> "DONE"; t.progress > 0 -> "DOING"; else -> "TODO" }, "progress" to t.progress,
        "dueAt" to t.dueAt, "doneAt" to t.doneAt, "createdAt" to t.createdAt, "assignee" to brief(t.assigneeId), "createdBy" to brief(t.createdById),
        "sample" to samples[t.sampleId]?.let { mapOf("id" to it.id, "name" to it.name, "project" to projectNamed(it.projectId), "subProject" to projectNamed(it.subProjectId)) },
        "logs" to t.logs,
    )

    private fun costView(c: Cost) = samples[c.sampleId].let { s ->
        mapOf("id" to c.id, "type" to c.type, "amount" to c.amount, "supplier" to c.supplier, "note" to c.note, "occurredAt" to c.at,
            "createdAt" to c.at, "projectId" to s?.projectId, "project" to projectNamed(s?.projectId), "sample" to s?.let { mapOf("id" to it.id, "name" to it.name) },
            "createdBy" to brief(c.byId))
    }

    private fun itemsOf(versionId: Int) = items.values.filter { it.versionId == versionId }
    private fun itemView(i: Item) = mapOf(
        "id" to i.id, "level" to i.level, "partNo" to i.partNo, "name" to i.name, "spec" to i.spec, "qty" to i.qty, "unit" to i.unit,
        "unitPrice" to i.unitPrice, "supplier" to i.supplier, "refDes" to i.refDes, "sample" to i.sampleId?.let { samples[it] }?.let { mapOf("id" to it.id, "name" to it.name) },
    )
    private fun versionBrief(v: BomVer) = mapOf(
        "id" to v.id, "version" to v.version, "status" to v.status, "source" to null, "note" to v.note, "createdAt" to v.at,
        "createdBy" to brief(v.byId), "frozenBy" to brief(v.frozenById), "_count" to mapOf("items" to itemsOf(v.id).size),
    )
    private fun bomView(b: Bom) = mapOf("id" to b.id, "name" to b.name, "subProject" to projectNamed(b.subProjectId),
        "versions" to versions.values.filter { it.bomId == b.id }.map(::versionBrief))
    private fun versionView(v: BomVer): Map<String, Any?> {
        val b = boms.getValue(v.bomId)
        val list = itemsOf(v.id)
        return mapOf(
            "id" to v.id, "bomId" to v.bomId, "version" to v.version, "status" to v.status,
            "statusLabel" to mapOf("DEVELOPING" to "在研", "REVIEWING" to "审核中", "FROZEN" to "已冻结")[v.status], "note" to v.note,
            "createdBy" to brief(v.byId), "frozenBy" to brief(v.frozenById), "frozenAt" to v.frozenAt, "createdAt" to v.at,
            "basedOn" to v.basedOnId?.let { versions[it] }?.let(::versionBrief),
            "bom" to mapOf("id" to b.id, "name" to b.name, "project" to projectNamed(b.projectId), "subProject" to projectNamed(b.subProjectId)),
            "items" to list.map(::itemView), "totalCost" to list.sumOf { it.qty * (it.unitPrice ?: 0.0) },
        )
    }

    private fun docView(d: Doc) = mapOf(
        "id" to d.id, "sampleId" to d.sampleId, "title" to d.title, "categoryId" to d.categoryId, "currentVersion" to d.versions.last().version,
        "category" to dictView(d.categoryId),
        "versions" to d.versions.reversed().map { v ->
            mapOf("id" to v.id, "version" to v.version, "note" to v.note, "createdAt" to v.at, "createdBy" to brief(v.byId),
                "files" to v.fileIds.mapNotNull(::mediaView),
                "steps" to v.steps.map { (t, ids) -> mapOf("text" to t, "mediaIds" to ids, "media" to ids.mapNotNull(::mediaView)) })
        },
    )

    private fun permConfig() = mapOf("permissions" to permissions, "roles" to ROLES, "grants" to grants)

    // ================= audit decisions =================
    private fun apply(a: Audit, by: User) {
        val pl = a.payload
        when (a.type) {
            "PROJECT_CREATE", "SUBPROJECT_CREATE" -> projects[a.targetId]?.status = "ACTIVE"
            "PROJECT_CLOSE" -> projects[a.targetId]?.status = "CLOSED"
            "BUDGET" -> projects[a.targetId]?.budget = pl.dbl("budget")
            "PROJECT_MEMBER" -> projects[a.targetId]?.memberIds = pl.ints("memberIds")
            "TASK_CREATE" -> tasks[pl.int("taskId")]?.visible = true
            "BOM_FREEZE" -> versions[a.targetId]?.apply { status = "FROZEN"; frozenById = by.id; frozenAt = now() }
            "SAMPLE_CREATE" -> {
                val s = samples[a.targetId] ?: return
                s.auditStatus = "APPROVED"; s.auditorId = by.id
                val src = s.iterationOfId?.let { samples[it] }
                if (src != null) {
                    src.superseded = true
                    if (src.isRoot) { src.isRoot = false; s.isRoot = true }
                    samples.values.filter { it.parentId == src.id && it.id != s.id }.forEach { it.parentId = s.id }
                    if (s.copyDocs) docs.values.filter { it.sampleId == src.id }.toList().forEach { d ->
                        nid().let { docs[it] = Doc(it, s.id, d.title, d.categoryId, d.byId, d.versions.toMutableList()) }
                    }
                    event(src, "ITERATE", users.getValue(a.applicantId), "已被迭代为「${s.name}」", labels[src.labelId]?.code, labels[s.labelId]?.code)
                    event(s, "ITERATE", users.getValue(a.applicantId), "迭代自「${src.name}」", labels[src.labelId]?.code, labels[s.labelId]?.code)
                }
                if (s.unitPrice == null) {
                    s.costPending = true
                    audit("COST", s.id, s.projectId, "填写成本：${s.name}", users.getValue(a.applicantId), role = "PROCUREMENT")
                }
            }
            "SCRAP" -> {
                val s = samples[a.targetId] ?: return
                val c = pl.int("copyId")?.let { copies[it] }
                if (c != null) { c.scrappedAt = now(); c.statusId = scrapStatus(); c.auditStatus = "APPROVED" } else s.statusId = scrapStatus()
                event(s, "SCRAP", users.getValue(a.applicantId), pl.str("note") ?: (if (c != null) "第 ${c.seq} 件" else "主件"))
            }
        }
        if (a.type in setOf("SAMPLE_CREATE", "SCRAP", "TASK_CREATE")) samples[a.targetId]?.let { event(it, "AUDIT", by, "通过：${a.title}") }
    }

    private fun drop(a: Audit) {
        val pl = a.payload
        when (a.type) {
            "PROJECT_CREATE", "SUBPROJECT_CREATE" -> projects.remove(a.targetId)?.let { p -> samples.values.filter { it.projectId == p.id }.toList().forEach(::dropSample) }
            "PROJECT_CLOSE" -> projects[a.targetId]?.status = "ACTIVE"
            "SAMPLE_CREATE" -> samples[a.targetId]?.let(::dropSample)
            "TASK_CREATE" -> tasks.remove(pl.int("taskId"))
            "BOM_FREEZE" -> versions[a.targetId]?.status = "DEVELOPING"
            "SCRAP" -> pl.int("copyId")?.let { copies[it] }?.auditStatus = "REJECTED"
            "COST" -> samples[a.targetId]?.costPending = false
        }
    }

    private fun decide(r: Req, approve: Boolean): Any {
        val a = audits[r.id()] ?: notFound("审核不存在")
        if (a.status != "PENDING") bad("该申请已处理")
        if (r.me.id !in a.nextIds) forbidden("你不是该申请的审核人")
        val comment = r.body.text("comment")
        if (approve && a.type == "COST") bad("成本审核请在样品页填写成本")
        if (!approve && comment == null) bad("请填写驳回原因")
        a.status = if (approve) "APPROVED" else "REJECTED"; a.auditorId = r.me.id; a.comment = comment; a.decidedAt = now()
        if (approve) apply(a, r.me) else drop(a)
        return auditView(a)
    }

    private fun notice(key: String, title: String, body: String, at: String?, a: Audit, read: Set<String>) = mapOf(
        "key" to key, "title" to title, "body" to body, "at" to at, "read" to (key in read),
        "targetType" to a.type, "targetId" to a.targetId, "projectId" to a.projectId,
    )

    // ================= samples =================
    private fun copyOrMain(s: Sample, copyId: Int): Copy? =
        if (copyId == s.id) null else copies[copyId]?.takeIf { it.sampleId == s.id } ?: notFound("该件不存在")

    private fun sampleAction(r: Req): Any? {
        val s = sample(r.id()); val b = r.body; val me = r.me
        val note = b.text("note"); val location = b.text("location"); val mediaIds = b.ints("mediaIds")
        when (r.p["action"]) {
            "handover" -> {
                val to = b.int("receiverId")?.let { users[it] } ?: bad("请选择接收人")
                event(s, "HANDOVER", me, note, users[s.ownerId]?.name, to.name, location, to.id, mediaIds)
                s.ownerId = to.id
            }
            "scrap" -> {
                if (!mainAlive(s)) bad("已报废")
                audit("SCRAP", s.id, s.projectId, "报废：${s.name}（主件）", me, payload("note" to note))
                return mapOf("submitted" to true)
            }
            "media" -> {
                if (mediaIds.isEmpty()) bad("请选择照片或视频")
                s.mediaIds += mediaIds
                event(s, "MEDIA", me, note, location = location, mediaIds = mediaIds)
            }
            else -> notFound("不支持的操作：${r.p["action"]}")
        }
        return sampleView(s)
    }

    // ================= routes =================
    private fun routes() {
        // ---- app updates (no login: Update.kt calls them with a plain client) ----
        on("GET", "app/version", open = true) {
            val r = releases.maxByOrNull { it.code } ?: notFound("暂无版本")
            mapOf("versionCode" to r.code, "versionName" to r.name, "note" to r.note, "size" to r.file.length())
        }
        on("GET", "app/download", open = true) {
            val r = releases.find { it.code == qInt("code") } ?: notFound("安装包不存在")
            Bytes(r.file.readBytes(), "application/vnd.android.package-archive", r.file.name, true)
        }

        // ---- auth ----
        on("POST", "auth/login", open = true) {
            val u = users.values.find { it.username == body.text("username") }
            if (u == null || u.password != body.str("password")) throw HttpError(401, "用户名或密码错误")
            if (!u.active) forbidden("账号已停用")
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens[token] = u.id
            mapOf("token" to token, "user" to userInfo(u))
        }
        on("GET", "auth/me") { userInfo(me) }
        on("POST", "auth/password") {
            if (body.str("oldPassword") != me.password) bad("原密码不正确")
            val n = body.str("newPassword").orEmpty()
            if (n.length < 6) bad("新密码至少 6 位")
            me.password = n
            mapOf("ok" to true)
        }

        // ---- projects ----
        on("GET", "projects") {
            val kw = q["keyword"]?.trim().orEmpty(); val st = q["status"]?.takeIf { it.isNotBlank() }
            projects.values.filter { p ->
                p.parentId == null && (if (st != null) p.status == st else p.status != "PENDING") &&
                    (kw.isEmpty() || p.name.contains(kw, true) || p.code?.contains(kw, true) == true)
            }.reversed().map { projectView(it) }
        }
        on("GET", "projects/mine") {
            projects.values.filter { it.parentId == null && it.status != "PENDING" && (it.ownerId == me.id || me.id in it.memberIds) }
                .reversed().map { projectView(it) }
        }
        on("GET", "projects/{id}") { projectView(project(id())) }
        on("POST", "projects") {
            need(me, "project.create")
            val name = body.text("name") ?: bad("请填写项目名称")
            val label = body.text("qr")?.let(::freeLabel)
            val p = Project(nid(), name, body.text("code"), body.text("description"), "PENDING", null, body.int("stageId"), me.id,
                body.dbl("budget"), listOf(me.id), now())
            projects[p.id] = p
            if (label != null) {
                val s = Sample(nid(), name, p.id, null, null, true, label.id, "PENDING", null, p.stageId, null, null, me.id, me.id, null, "NONE", now(), mutableListOf())
                samples[s.id] = s; label.sampleId = s.id
                event(s, "CREATE", me, "产品码")
            }
            audit("PROJECT_CREATE", p.id, p.id, "立项：$name", me, payload("note" to p.description))
            projectView(p)
        }
        on("PUT", "projects/{id}") {
            val p = project(id()); val b = body
            b.text("name")?.let { p.name = it }
            if (b.has("code")) p.code = b.text("code")
            if (b.has("description")) p.description = b.text("description")
            if (b.has("stageId")) p.stageId = b.int("stageId")
            b.text("status")?.let { p.status = it }
            val submitted = mutableListOf<String>()
            if (b.has("memberIds")) {
                val ids = b.ints("memberIds")
                audit("PROJECT_MEMBER", p.id, p.id, "调整成员：${p.name}（${ids.mapNotNull { users[it]?.name }.joinToString("、")}）", me, JsonObject().apply { add("memberIds", b.get("memberIds")) })
                submitted += "memberIds"
            }
            projectView(p).apply { put("submitted", submitted) }
        }
        on("POST", "projects/{id}/root") {
            val p = project(id())
            if (p.status != "ACTIVE") bad("项目审核通过后才能绑定产品码")
            if (samples.values.any { it.projectId == p.id && it.isRoot && !it.superseded }) bad("该项目已绑定产品码")
            val label = freeLabel(body.text("qr"))
            val arrived = body.text("arrival") == "ARRIVED"
            val s = Sample(nid(), body.text("name") ?: p.name, p.id, null, null, true, label.id, if (arrived) "ARRIVED" else "PENDING",
                if (arrived) now() else null, p.stageId, null, null, me.id, me.id, null, "NONE", now(), mutableListOf())
            samples[s.id] = s; label.sampleId = s.id
            event(s, "CREATE", me, "绑定产品码")
            projectView(p)
        }
        on("POST", "projects/{id}/subprojects") {
            val parent = project(id())
            val name = body.text("name") ?: bad("请填写子项目名称")
            val p = Project(nid(), name, body.text("code"), body.text("description"), "PENDING", parent.id, body.int("stageId") ?: parent.stageId,
                body.int("ownerId") ?: me.id, body.dbl("budget"), emptyList(), now())
            projects[p.id] = p
            audit("SUBPROJECT_CREATE", p.id, parent.id, "新增子项目：${parent.name} / $name", me, payload("note" to p.description))
            projectView(p)
        }
        on("DELETE", "projects/{id}") {
            val p = project(id())
            if (p.parentId == null) bad("只能删除子项目")
            if (samples.values.any { it.subProjectId == p.id }) bad("子项目下还有样品，不能删除")
            projects.remove(p.id)
            mapOf("ok" to true)
        }
        on("POST", "projects/{id}/close") {
            val p = project(id())
            if (p.status != "ACTIVE") bad("只有进行中的项目可以关闭")
            p.status = "CLOSING"
            audit("PROJECT_CLOSE", p.id, p.id, "关闭项目：${p.name}", me, payload("note" to body.text("note")))
            projectView(p)
        }
        on("POST", "projects/{id}/budget") {
            val p = project(id())
            val budget = body.dbl("budget") ?: bad("请填写预算")
            if (budget < 0) bad("预算不能为负数")
            auditView(audit("BUDGET", p.id, p.id, "调整预算：${p.name} ${p.budget ?: "-"} → $budget", me,
                payload("budget" to budget, "before" to p.budget, "note" to body.text("note"))))
        }
        on("GET", "projects/{id}/tree") {
            val p = project(id())
            val all = q["includeSuperseded"] == "true"
            val ss = samples.values.filter { it.projectId == p.id && visible(it) && (all || !it.superseded) }
            fun node(s: Sample): Map<String, Any?> = sampleView(s).apply { put("children", ss.filter { it.parentId == s.id }.map(::node)) }
            ss.filter { s -> s.parentId == null || ss.none { it.id == s.parentId } }.map(::node)
        }

        // ---- samples ----
        on("GET", "samples") {
            val kw = q["keyword"]?.trim().orEmpty()
            val list = samples.values.filter { s ->
                visible(s) && (qInt("projectId")?.let { s.projectId == it || s.subProjectId == it } ?: true) &&
                    (q["arrival"]?.takeIf { it.isNotBlank() }?.let { s.arrival == it } ?: true) &&
                    (qInt("ownerId")?.let { s.ownerId == it } ?: true) && (qInt("subProjectId")?.let { s.subProjectId == it } ?: true) &&
                    (qInt("statusId")?.let { s.statusId == it } ?: true) && (qInt("stageId")?.let { s.stageId == it } ?: true) &&
                    (when (q["superseded"]) { "false" -> !s.superseded; "true" -> s.superseded; else -> true }) &&
                    (kw.isEmpty() || s.name.contains(kw, true) || labels[s.labelId]?.code?.contains(kw, true) == true)
            }
            mapOf("total" to list.size, "list" to list.take(qInt("pageSize") ?: 100).map(::sampleView))
        }
        on("GET", "samples/{id}") { sampleView(sample(id())) }
        on("POST", "samples") {
            val b = body
            val p = project(b.int("projectId") ?: bad("请选择项目"))
            if (p.status != "ACTIVE") bad("项目未在进行中，不能登记样品")
            val name = b.text("name") ?: bad("请填写名称")
            val src = b.int("iterationOfId")?.let { samples[it]?.takeIf(::visible) ?: bad("迭代源不存在") }
            if (src?.superseded == true) bad("该节点已被迭代")
            val parentId = if (src != null) src.parentId else b.int("parentId")
                ?: samples.values.firstOrNull { it.projectId == p.id && it.isRoot && !it.superseded && visible(it) }?.id ?: bad("请选择挂在哪个节点下面")
            if (src == null && samples[parentId]?.projectId != p.id) bad("父节点不存在")
            val label = freeLabel(b.text("qr"))
            val arrived = b.text("arrival") == "ARRIVED"
            val s = Sample(nid(), name, p.id, b.int("subProjectId") ?: src?.subProjectId, parentId, false, label.id, if (arrived) "ARRIVED" else "PENDING",
                if (arrived) now() else null, b.int("stageId"), b.int("statusId") ?: dicts.values.first { it.type == "statuses" }.id, b.int("makerId"),
                me.id, me.id, b.text("description"), "PENDING", now(), b.ints("mediaIds").toMutableList(), src?.id, b.bool("copyDocs") == true)
            samples[s.id] = s; label.sampleId = s.id
            event(s, "CREATE", me, b.text("note"), mediaIds = s.mediaIds.toList())
            audit("SAMPLE_CREATE", s.id, p.id, (if (src != null) "迭代样品：${src.name} → " else "登记样品：") + name, me, payload("note" to b.text("note")))
            sampleView(s)
        }
        on("GET", "samples/{id}/iterations") {
            val s = sample(id())
            sampleView(s).apply { put("iterations", chain(s).map { sampleView(it).apply { put("current", !it.superseded) } }) }
        }
        on("GET", "samples/{id}/copies") { copiesOf(sample(id()).id).map(::copyView) }
        on("POST", "samples/{id}/copies") {
            val s = sample(id())
            val label = freeLabel(body.text("qr"))
            val seq = (copiesOf(s.id).maxOfOrNull { it.seq } ?: 1) + 1
            val arrived = body.text("arrival") != "PENDING"
            val c = Copy(nid(), s.id, seq, label.id, if (arrived) "ARRIVED" else "PENDING", if (arrived) now() else null, s.statusId,
                body.int("ownerId") ?: me.id, body.text("location"), body.text("note"), me.id, now())
            copies[c.id] = c; label.sampleId = s.id; label.copyId = c.id
            event(s, "CREATE", me, "新增第 $seq 件" + (c.note?.let { "：$it" } ?: ""), location = c.location)
            sampleView(s)
        }
        on("PUT", "samples/{id}/copies/{copyId}") {
            val s = sample(id())
            val c = copyOrMain(s, id("copyId")) ?: notFound("主件请在样品信息里修改")
            if (body.has("ownerId")) c.ownerId = body.int("ownerId")
            if (body.has("location")) c.location = body.text("location")
            if (body.has("note")) c.note = body.text("note")
            sampleView(s)
        }
        on("POST", "samples/{id}/copies/{copyId}/arrive") {
            val s = sample(id())
            val c = copyOrMain(s, id("copyId"))
            if ((c?.arrival ?: s.arrival) == "ARRIVED") bad("已到样")
            if (c == null) { s.arrival = "ARRIVED"; s.arrivedAt = now() } else { c.arrival = "ARRIVED"; c.arrivedAt = now() }
            event(s, "ARRIVE", me, if (c == null) "主件" else "第 ${c.seq} 件")
            sampleView(s)
        }
        on("POST", "samples/{id}/copies/{copyId}/scrap") {
            val s = sample(id())
            val c = copyOrMain(s, id("copyId"))
            if (if (c == null) !mainAlive(s) else !alive(c)) bad("已报废")
            c?.auditStatus = "PENDING"
            auditView(audit("SCRAP", s.id, s.projectId, "报废：${s.name}（${if (c == null) "主件" else "第 ${c.seq} 件"}）", me,
                payload("copyId" to c?.id, "note" to body.text("note"))))
        }
        on("GET", "samples/{id}/scans") {
            val list = scans.filter { it.sampleId == sample(id()).id }.reversed()
            mapOf("total" to list.size,
                "byUser" to list.groupBy { it.userId }.map { (u, l) -> mapOf("user" to brief(u), "count" to l.size, "first" to l.last().at, "last" to l.first().at) },
                "list" to list.map { mapOf("id" to it.id, "user" to brief(it.userId), "device" to it.device, "result" to it.result, "createdAt" to it.at, "lat" to it.lat, "lng" to it.lng) })
        }
        on("GET", "samples/{id}/events") {
            events.filter { it.sampleId == sample(id()).id }.reversed().map {
                mapOf("id" to it.id, "type" to it.type, "fromValue" to it.from, "toValue" to it.to, "note" to it.note, "location" to it.location,
                    "operator" to brief(it.operatorId), "receiver" to brief(it.receiverId), "createdAt" to it.at, "media" to it.mediaIds.mapNotNull(::mediaView))
            }
        }
        on("POST", "samples/{id}/cost") {
            val s = sample(id())
            if (!allows(me, "procurement.update")) forbidden("只有采购可以填写成本")
            val price = body.dbl("unitPrice") ?: bad("请填写单价")
            if (price < 0) bad("单价不能为负数")
            s.supplierId = body.int("supplierId"); s.unitPrice = price; s.costPending = false
            audits.values.filter { it.type == "COST" && it.targetId == s.id && it.status == "PENDING" }.forEach {
                it.status = "APPROVED"; it.auditorId = me.id; it.decidedAt = now(); it.comment = "单价 $price"
            }
            sampleView(s)
        }

        // ---- tasks ----
        on("POST", "samples/{id}/tasks") {
            val s = sample(id())
            val t = Task(nid(), s.id, body.text("title") ?: bad("请填写任务名称"), body.text("standard"), body.int("assigneeId"), isoDate(body.text("dueAt")), me.id, now())
            tasks[t.id] = t
            auditView(audit("TASK_CREATE", s.id, s.projectId, "新增任务：${s.name} / ${t.title}", me, payload("taskId" to t.id, "note" to t.standard)))
        }
        on("GET", "samples/{id}/tasks") {
            val s = sample(id())
            mapOf("list" to tasks.values.filter { it.sampleId == s.id && it.visible }.map(::taskView),
                "canManage" to (manager(me) || projects[s.projectId]?.ownerId == me.id), "canDelete" to (manager(me) || projects[s.projectId]?.ownerId == me.id))
        }
        on("GET", "tasks/mine") { tasks.values.filter { it.visible && it.assigneeId == me.id && it.progress < 100 }.map(::taskView) }
        on("DELETE", "tasks/{id}") {
            val t = tasks[id()] ?: notFound("任务不存在")
            if (t.progress > 0) bad("已有进度的任务不能删除")
            tasks.remove(t.id); mapOf("ok" to true)
        }
        on("POST", "tasks/{id}/progress") {
            val t = tasks[id()]?.takeIf { it.visible } ?: notFound("任务不存在")
            if (t.assigneeId != me.id && !manager(me)) forbidden("只有任务负责人或项目经理可以推进")
            val pct = body.int("percent") ?: bad("请填写进度")
            if (pct !in 0..100) bad("进度应在 0–100 之间")
            t.progress = pct
            if (pct == 100) t.doneAt = now()
            t.logs += mapOf("id" to nid(), "percent" to pct, "note" to body.text("note").orEmpty(), "createdAt" to now(), "operator" to brief(me.id))
            taskView(t)
        }

        // ---- costs ----
        on("GET", "finance/costs") {
            need(me, "finance.view")
            val pid = qInt("projectId")
            costs.values.filter { c -> pid == null || samples[c.sampleId]?.let { it.projectId == pid || it.subProjectId == pid } == true }.reversed().map(::costView)
        }
        on("GET", "samples/{id}/costs") { costs.values.filter { it.sampleId == sample(id()).id }.reversed().map(::costView) }
        on("POST", "samples/{id}/costs") {
            val s = sample(id())
            val amount = body.dbl("amount") ?: bad("请填写金额")
            val c = Cost(nid(), s.id, body.text("type") ?: "其他", amount, dicts[body.int("supplierId")]?.name, body.text("note"), now(), me.id)
            costs[c.id] = c
            costView(c)
        }
        on("DELETE", "samples/{id}/costs/{costId}") {
            val c = costs[id("costId")]?.takeIf { it.sampleId == id() } ?: notFound("费用不存在")
            costs.remove(c.id); mapOf("ok" to true)
        }

        // ---- BOM ----
        on("GET", "boms") {
            val pid = qInt("projectId") ?: bad("缺少 projectId")
            boms.values.filter { it.projectId == pid }.map(::bomView)
        }
        on("POST", "boms") {
            val p = project(body.int("projectId") ?: bad("缺少 projectId"))
            val b = Bom(nid(), p.id, body.int("subProjectId"), body.text("name") ?: bad("请填写 BOM 名称"))
            boms[b.id] = b
            nid().let { versions[it] = BomVer(it, b.id, "V1.0", "DEVELOPING", null, me.id, now(), null) }
            bomView(b)
        }
        on("GET", "boms/versions/{id}") { versionView(versions[id()] ?: notFound("版本不存在")) }
        on("GET", "boms/diff") {
            val a = versions[qInt("a")] ?: notFound("版本不存在"); val b = versions[qInt("b")] ?: notFound("版本不存在")
            val ia = itemsOf(a.id).associateBy { it.partNo }; val ib = itemsOf(b.id).associateBy { it.partNo }
            val changed = ib.values.filter { it.partNo in ia }.mapNotNull { n ->
                val o = ia.getValue(n.partNo)
                val diffs = listOf("name" to (o.name to n.name), "spec" to (o.spec to n.spec), "qty" to (o.qty to n.qty), "unit" to (o.unit to n.unit),
                    "unitPrice" to (o.unitPrice to n.unitPrice), "supplier" to (o.supplier to n.supplier), "refDes" to (o.refDes to n.refDes),
                    "level" to (o.level to n.level)).filter { it.second.first != it.second.second }
                    .map { (f, v) -> mapOf("field" to f, "before" to v.first, "after" to v.second) }
                if (diffs.isEmpty()) null else mapOf("partNo" to n.partNo, "name" to n.name, "diffs" to diffs)
            }
            mapOf("a" to versionBrief(a), "b" to versionBrief(b), "added" to ib.values.filter { it.partNo !in ia }.map(::itemView),
                "removed" to ia.values.filter { it.partNo !in ib }.map(::itemView), "changed" to changed)
        }
        fun Req.itemFields(i: Item?, versionId: Int): Item {
            val partNo = body.text("partNo") ?: i?.partNo ?: bad("请填写料号")
            val name = body.text("name") ?: i?.name ?: bad("请填写名称")
            if (itemsOf(versionId).any { it.partNo == partNo && it.id != i?.id }) bad("料号 $partNo 已存在")
            val item = i ?: Item(nid(), versionId, 1, partNo, name, null, 1.0, null, null, null, null, null).also { items[it.id] = it }
            item.partNo = partNo; item.name = name
            body.int("level")?.let { item.level = it }
            body.dbl("qty")?.let { item.qty = it }
            if (body.has("spec")) item.spec = body.text("spec")
            if (body.has("unit")) item.unit = body.text("unit")
            if (body.has("unitPrice")) item.unitPrice = body.dbl("unitPrice")
            if (body.has("supplier")) item.supplier = body.text("supplier")
            if (body.has("refDes")) item.refDes = body.text("refDes")
            if (body.has("sampleId")) item.sampleId = body.int("sampleId")
            return item
        }
        fun editable(versionId: Int) = (versions[versionId] ?: notFound("版本不存在")).also { if (it.status != "DEVELOPING") bad("只有在研版本可以修改") }
        on("POST", "boms/versions/{id}/items") { itemView(itemFields(null, editable(id()).id)) }
        on("PUT", "boms/items/{id}") {
            val i = items[id()] ?: notFound("子项不存在")
            editable(i.versionId); itemView(itemFields(i, i.versionId))
        }
        on("DELETE", "boms/items/{id}") {
            val i = items[id()] ?: notFound("子项不存在")
            editable(i.versionId); items.remove(i.id); mapOf("ok" to true)
        }
        on("POST", "boms/versions/{id}/freeze") {
            val v = editable(id())
            if (itemsOf(v.id).isEmpty()) bad("没有子项，不能冻结")
            v.status = "REVIEWING"; body.text("note")?.let { v.note = it }
            val b = boms.getValue(v.bomId)
            audit("BOM_FREEZE", v.id, b.projectId, "冻结 BOM：${b.name} ${v.version}", me, payload("note" to body.text("note")))
            versionView(v)
        }
        on("POST", "boms/versions/{id}/derive") {
            val src = versions[id()] ?: notFound("版本不存在")
            val taken = versions.values.filter { it.bomId == src.bomId }.map { it.version }
            val name = body.text("version")?.let { if (it.startsWith("V", true)) "V" + it.drop(1) else "V$it" } ?: run {
                val (ma, mi) = taken.mapNotNull { Regex("V(\\d+)\\.(\\d+)").matchEntire(it)?.destructured?.let { (a, b) -> a.toInt() to b.toInt() } }
                    .maxWithOrNull(compareBy({ it.first }, { it.second })) ?: (1 to -1)
                "V$ma.${mi + 1}"
            }
            if (name in taken) bad("版本号 $name 已存在")
            val v = BomVer(nid(), src.bomId, name, "DEVELOPING", body.text("note"), me.id, now(), src.id)
            versions[v.id] = v
            itemsOf(src.id).forEach { o -> nid().let { items[it] = Item(it, v.id, o.level, o.partNo, o.name, o.spec, o.qty, o.unit, o.unitPrice, o.supplier, o.refDes, o.sampleId) } }
            versionView(v)
        }

        // ---- documents ----
        fun Req.docVersion(no: Int): DocVer = DocVer(nid(), no, body.text("note"), now(), me.id, body.ints("fileIds"),
            body.el("steps")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject.let { o -> o.text("text") to o.ints("mediaIds") } } ?: emptyList())
        on("GET", "samples/{id}/documents") {
            docs.values.filter { it.sampleId == sample(id()).id }.map {
                mapOf("id" to it.id, "title" to it.title, "currentVersion" to it.versions.last().version, "category" to dictView(it.categoryId),
                    "createdBy" to brief(it.byId), "updatedAt" to it.versions.last().at)
            }
        }
        on("GET", "documents/{id}") { docView(docs[id()] ?: notFound("资料不存在")) }
        on("POST", "samples/{id}/documents") {
            val s = sample(id())
            val d = Doc(nid(), s.id, body.text("title") ?: bad("请填写标题"), body.int("categoryId"), me.id)
            d.versions += docVersion(1)
            docs[d.id] = d
            docView(d)
        }
        on("POST", "documents/{id}/versions") {
            val d = docs[id()] ?: notFound("资料不存在")
            body.text("title")?.let { d.title = it }
            if (body.has("categoryId")) d.categoryId = body.int("categoryId")
            d.versions += docVersion(d.versions.last().version + 1)
            docView(d)
        }
        on("DELETE", "documents/{id}") { docs.remove(id()) ?: notFound("资料不存在"); mapOf("ok" to true) }

        // ---- audits ----
        on("GET", "audits/pending") { audits.values.filter { it.status == "PENDING" && me.id in it.nextIds }.reversed().map(::auditView) }
        on("GET", "audits") {
            val list = audits.values.filter { a ->
                (q["mine"] != "true" || a.applicantId == me.id) && (qInt("projectId")?.let { a.projectId == it } ?: true) &&
                    (q["status"]?.takeIf { it.isNotBlank() }?.let { a.status == it } ?: true)
            }.reversed()
            mapOf("total" to list.size, "list" to list.take(qInt("pageSize") ?: 50).map(::auditView))
        }
        on("GET", "audits/inbox") {
            val read = reads.getOrPut(me.id) { mutableSetOf() }
            val list = audits.values.reversed().mapNotNull { a ->
                when {
                    a.status == "PENDING" && me.id in a.nextIds ->
                        notice("pending:${a.id}", "待审核：${a.title}", "申请人 ${users[a.applicantId]?.name}", a.createdAt, a, read)
                    a.status != "PENDING" && a.applicantId == me.id ->
                        notice("result:${a.id}", "${RESULT[a.status]}：${a.title}", listOfNotNull(users[a.auditorId]?.name, a.comment).joinToString(" · "), a.decidedAt, a, read)
                    else -> null
                }
            }
            mapOf("unread" to list.count { it["read"] == false }, "list" to list, "reads" to read.toList())
        }
        on("POST", "audits/inbox/read") {
            val read = reads.getOrPut(me.id) { mutableSetOf() }
            body.el("keys")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { read += it.asString }
            mapOf("ok" to true, "reads" to read.toList())
        }
        on("POST", "audits/{id}/approve") { decide(this, true) }
        on("POST", "audits/{id}/reject") { decide(this, false) }
        on("POST", "audits/{id}/remind") {
            val a = audits[id()] ?: notFound("审核不存在")
            if (a.applicantId != me.id) forbidden("只能催自己提交的申请")
            if (a.status != "PENDING") bad("该申请已处理")
            a.nextIds.forEach { reads[it]?.remove("pending:${a.id}") }
            mapOf("ok" to true, "reminded" to a.nextIds.mapNotNull(::brief))
        }

        // ---- push ----
        on("PUT", "push/device") {
            val vendor = body.text("vendor") ?: bad("缺少 vendor")
            devices[me.id to vendor] = body.text("token") ?: bad("缺少 token")
            mapOf("ok" to true, "vendor" to vendor)
        }
        on("DELETE", "push/device") {
            val vendor = q["vendor"]
            devices.keys.removeIf { it.first == me.id && (vendor == null || it.second == vendor) }
            mapOf("ok" to true)
        }

        // ---- media ----
        on("POST", "media") { multipartFile(raw, contentType).let { (name, mime, data) -> storeMedia(name, mime, data) } }
        on("POST", "media/chunk/init") {
            val size = body.dbl("size")?.toLong() ?: bad("缺少文件大小")
            val chunk = 512 * 1024
            val u = Upload(UUID.randomUUID().toString(), body.text("name") ?: "file", body.text("mime") ?: "",
                size, chunk, maxOf(1, ((size + chunk - 1) / chunk).toInt()))
            uploads[u.id] = u
            mapOf("uploadId" to u.id, "chunkSize" to u.chunkSize, "total" to u.total)
        }
        on("GET", "media/chunk/{uploadId}") {
            val u = uploads[p["uploadId"]] ?: notFound("上传会话不存在")
            mapOf("received" to u.parts.keys.sorted(), "total" to u.total)
        }
        on("PUT", "media/chunk/{uploadId}") {
            val u = uploads[p["uploadId"]] ?: notFound("上传会话不存在")
            val index = qInt("index")?.takeIf { it in 0 until u.total } ?: bad("分片序号不对")
            u.parts[index] = raw
            mapOf("ok" to true, "index" to index, "received" to u.parts.size)
        }
        on("POST", "media/chunk/{uploadId}/complete") {
            val u = uploads[p["uploadId"]] ?: notFound("上传会话不存在")
            val missing = (0 until u.total).filter { it !in u.parts }
            if (missing.isNotEmpty()) bad("还有 ${missing.size} 个分片没有上传")
            val data = (0 until u.total).fold(ByteArray(0)) { acc, i -> acc + u.parts.getValue(i) }
            if (data.size.toLong() != u.size) bad("文件大小不符")
            uploads.remove(u.id)
            storeMedia(u.name, u.mime, data)
        }
        on("GET", "media/{id}/file") {
            val m = media[id()] ?: notFound("文件不存在")
            Bytes(m.bytes, m.mime, m.name, q["download"] == "1")
        }

        // ---- dicts ----
        fun Req.dictType(): String = p.getValue("type").takeIf { it in DICT_TYPES } ?: notFound("没有这种字典")
        fun Req.dictWrite(type: String) = if (type == "suppliers") need(me, "procurement.update", "dict.update") else need(me, "dict.update")
        fun Req.dictFields(d: DictRow): DictRow {
            body.text("name")?.let { d.name = it }
            body.int("sort")?.let { d.sort = it }
            body.bool("active")?.let { d.active = it }
            body.bool("isTerminal")?.let { d.isTerminal = it }
            body.bool("isScrap")?.let { d.isScrap = it }
            if (body.has("color")) d.color = body.text("color")
            if (body.has("contact")) d.contact = body.text("contact")
            if (body.has("phone")) d.phone = body.text("phone")
            return d
        }
        on("GET", "dicts") { DICT_TYPES.associateWith { dictList(it) } }
        on("GET", "dicts/{type}") { dictList(dictType(), q["all"] != "0") }
        on("POST", "dicts/{type}") {
            val type = dictType(); dictWrite(type)
            val name = body.text("name") ?: bad("请填写名称")
            if (dicts.values.any { it.type == type && it.name == name }) bad("「$name」已存在")
            val d = dictFields(DictRow(nid(), type, name, dicts.values.count { it.type == type } + 1))
            dicts[d.id] = d
            dictView(d.id)
        }
        on("PUT", "dicts/{type}/{id}") {
            val type = dictType(); dictWrite(type)
            val d = dicts[id()]?.takeIf { it.type == type } ?: notFound()
            dictView(dictFields(d).id)
        }

        // ---- permissions and accounts ----
        on("GET", "permissions") { permConfig() }
        on("PUT", "permissions") {
            admin(me)
            val g = body.el("grants")?.takeIf { it.isJsonObject }?.asJsonObject ?: bad("缺少 grants")
            val keys = permissions.map { it.getValue("key") }.toSet()
            grants.clear()
            ROLES.forEach { r -> grants[r] = g.get(r)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }?.filter { it in keys }?.distinct() ?: emptyList() }
            permConfig()
        }
        on("GET", "users") {
            admin(me)
            val kw = q["keyword"]?.trim().orEmpty()
            users.values.filter { kw.isEmpty() || it.username.contains(kw, true) || it.name.contains(kw, true) }.map(::account)
        }
        on("GET", "users/options") { users.values.filter { it.active }.map { brief(it.id) } }
        fun Req.roles(): List<String> = body.el("roles")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }?.filter { it in ROLES }?.distinct() ?: emptyList()
        on("POST", "users") {
            admin(me)
            val username = body.text("username") ?: bad("请填写用户名")
            if (users.values.any { it.username == username }) bad("用户名已存在")
            val pass = body.str("password").orEmpty()
            if (pass.length < 6) bad("密码至少 6 位")
            val u = User(nid(), username, body.text("name") ?: bad("请填写姓名"), body.text("phone"), roles(), pass)
            users[u.id] = u
            account(u)
        }
        on("PUT", "users/{id}") {
            admin(me)
            val u = users[id()] ?: notFound("用户不存在")
            body.text("name")?.let { u.name = it }
            if (body.has("phone")) u.phone = body.text("phone")
            if (body.has("roles")) u.roles = roles()
            body.bool("active")?.let { u.active = it }
            body.str("password")?.takeIf { it.isNotBlank() }?.let { if (it.length < 6) bad("密码至少 6 位"); u.password = it }
            account(u)
        }

        // ---- QR ----
        on("GET", "qrcodes/resolve") {
            val raw = q["raw"]?.trim().orEmpty()
            val l = labels.values.find { it.code == raw }
            val s = l?.sampleId?.let { samples[it] }
            val c = l?.copyId?.let { copies[it] }
            val res: Map<String, Any?> = when {
                l == null -> mapOf("result" to "INVALID", "message" to if (raw.isEmpty()) "没有识别到二维码" else "不是本系统的二维码：$raw")
                s == null -> mapOf("result" to "EMPTY", "code" to l.code, "text" to l.code)
                c != null -> mapOf("result" to "COPY", "sampleId" to s.id, "copyId" to c.id, "copySeq" to c.seq, "code" to l.code)
                else -> mapOf("result" to "SAMPLE", "sampleId" to s.id, "code" to l.code)
            }
            scans += Scan(nid(), me.id, q["device"], q["lat"]?.toDoubleOrNull(), q["lng"]?.toDoubleOrNull(), res.getValue("result") as String, s?.id, now())
            s?.lastActiveAt = now()
            res
        }

        // ---- sample actions (last: its {action} segment would shadow the fixed paths above) ----
        on("POST", "samples/{id}/{action}") { sampleAction(this) }
    }
}
