package com.drataro.app

import android.net.Uri

/** AppNav 各路由的字符串；参数值做 URL 编码。 */
object Routes {
    private fun enc(v: Any) = Uri.encode(v.toString())
    private fun query(vararg p: Pair<String, Any?>) =
        p.filter { it.second != null }.joinToString("&") { "${it.first}=${enc(it.second!!)}" }
            .let { if (it.isEmpty()) "" else "?$it" }

    fun project(id: Int) = "project/$id"
    fun projectNew(qr: String? = null) = "projectNew" + query("qr" to qr)
    fun bindRoot(qr: String? = null, projectId: Int? = null) = "bindRoot" + query("qr" to qr, "projectId" to projectId)
    fun sampleNew(qr: String? = null, projectId: Int? = null, from: Int? = null) =
        "sampleNew" + query("qr" to qr, "projectId" to projectId, "from" to from)
    fun sample(id: Int, copy: Int? = null) = "sample/$id" + query("copy" to copy)
    fun sampleCopy(sampleId: Int, qr: String? = null) = "sampleCopy" + query("sampleId" to sampleId, "qr" to qr)
    fun scan(pick: Boolean) = if (pick) "scan/pick" else "scan/scan"
    fun boms(projectId: Int, version: Int? = null) = "boms/$projectId" + query("version" to version)
    fun doc(id: Int) = "doc/$id"
    fun docEdit(sampleId: Int, docId: Int? = null) = "docEdit/$sampleId" + query("docId" to docId)
}
