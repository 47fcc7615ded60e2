package com.drataro.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import com.drataro.app.data.localFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 在照片副本左下角写上二维码编号与时间，返回副本的 Uri；视频等非图片原样返回。 */
fun stampPhoto(ctx: Context, uri: Uri, code: String?): Uri {
    if (!localFile(ctx, uri).mime.startsWith("image/")) return uri
    val src = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return uri
    val bmp = src.copy(Bitmap.Config.ARGB_8888, true)
    val text = listOfNotNull(code?.ifBlank { null }, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()))
        .joinToString("  ")
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = bmp.width / 24f
        setShadowLayer(4f, 2f, 2f, Color.BLACK)
    }
    Canvas(bmp).drawText(text, paint.textSize / 2, bmp.height - paint.textSize / 2, paint)
    val out = File(File(ctx.cacheDir, "stamp").apply { mkdirs() }, "stamp_${System.currentTimeMillis()}.jpg")
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(out)
}
