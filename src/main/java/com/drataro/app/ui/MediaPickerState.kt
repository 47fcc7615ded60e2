/*
 * Tracks the picked upload items in a Compose state list. `ids` and `uploading` are recomputed
 * from that list on every read. `remove` and `clear` cancel each affected item's job before
 * dropping it.
 */
package com.drataro.app.ui

import androidx.compose.runtime.mutableStateListOf
import com.drataro.app.data.Media

/** 媒体选择状态。 */
class MediaPickerState {
    val items = mutableStateListOf<UploadItem>()

    /** 已上传成功的媒体 id。 */
    val ids get() = items.mapNotNull { it.media?.id }
    /** 任一文件既无结果也无错误，即仍在处理中。 */
    val uploading get() = items.any { it.media == null && it.error == null }

    /** 把已有的媒体列表当作已选项（回显）。 */
    fun preset(list: List<Media>) {
        // Clearing first makes preset replace the current selection rather than append to it.
        items.clear()
        items.addAll(list.map { UploadItem(null, it) })
    }

    /** 移除条目，连带取消其进行中的任务。 */
    fun remove(item: UploadItem) { item.job?.cancel(); items.remove(item) }

    /** 取消所有进行中的任务并清空条目。 */
    fun clear() {
        items.forEach { it.job?.cancel() }
        items.clear()
    }
}
