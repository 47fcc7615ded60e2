package com.drataro.app.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/** 给选中的照片盖水印，返回处理后的 Uri。 */
internal fun stampSource(app: Context?, uri: Uri, code: String?): suspend CoroutineScope.() -> Uri =
    { stampPhoto(app!!, uri, code) }
