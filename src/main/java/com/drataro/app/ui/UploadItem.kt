/*
 * Holds the per-file upload state that the UI observes: progress, the resulting media and any
 * error.
 */
package com.drataro.app.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drataro.app.data.Media
import kotlinx.coroutines.Job

/** UI 侧跟踪一个待上传/已上传文件的状态。 */
class UploadItem(
    val uri: Uri?,           // 源 URI（回显的已有媒体为 null）
    preset: Media? = null,   // 非 null 表示已上传，进度直接为 1
) {
    /**
     * This is a plain field, not Compose state, so assigning it triggers no recomposition.
     */
    var job: Job? = null               // 上传任务
    var progress by mutableFloatStateOf(if (preset != null) 1f else 0f)
    var media by mutableStateOf(preset)    // 上传完成后的媒体
    var error by mutableStateOf<String?>(null)  // 上传失败时设置
}
