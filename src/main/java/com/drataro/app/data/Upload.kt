package com.drataro.app.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 超过此大小走分片续传，否则一次表单上传。 */
private const val CHUNK_THRESHOLD = 4L * 1024 * 1024

/** 没传完的分片会话（文件 uri + 大小 → 会话），供再次上传同一文件时续传。 */
private val unfinished = ConcurrentHashMap<String, ChunkInit>()

/** 读取 uri 的文件名、大小（未知为 -1）与 MIME。 */
fun localFile(ctx: Context, uri: Uri): LocalFile {
    val cr = ctx.contentResolver
    var name: String? = null
    var size = -1L
    cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            name = c.getString(0)
            if (!c.isNull(1)) size = c.getLong(1)
        }
    }
    if (size < 0) size = runCatching { cr.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
    val fileName = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    val mime = cr.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
    return LocalFile(fileName, size, mime)
}

/** 上传一个本地文件：小文件表单上传，大文件分片并跳过服务器已有的分片；进度 0..1。 */
suspend fun uploadUri(ctx: Context, uri: Uri, onProgress: (Float) -> Unit): Media = withContext(Dispatchers.IO) {
    val f = localFile(ctx, uri)
    val api = Session.api
    val type = f.mime.toMediaTypeOrNull()
    val input = ctx.contentResolver.openInputStream(uri) ?: error("无法读取文件：${f.name}")
    input.use {
        if (f.size <= CHUNK_THRESHOLD) {
            val part = MultipartBody.Part.createFormData("file", f.name, it.readBytes().toRequestBody(type))
            return@withContext api.upload(part).also { onProgress(1f) }
        }
        // 续传：同一文件上次没传完的会话接着用，服务器已收到的分片不再发送
        val key = "$uri|${f.size}"
        val old = unfinished[key]
        val received = old?.let { runCatching { api.chunkStatus(it.uploadId).received }.getOrNull() }
        val init = if (old != null && received != null) old else api.chunkInit(mapOf("name" to f.name, "size" to f.size, "mime" to f.mime)).also { unfinished[key] = it }
        val have = received.orEmpty().toSet()
        val buf = ByteArray(init.chunkSize)
        for (i in 0 until init.total) {
            var n = 0
            while (n < buf.size) { val r = it.read(buf, n, buf.size - n); if (r < 0) break; n += r }
            if (i !in have) api.chunkPut(init.uploadId, i, buf.toRequestBody(type, 0, n))
            onProgress((i + 1f) / init.total)
        }
        api.chunkComplete(init.uploadId).also { unfinished.remove(key) }
    }
}
