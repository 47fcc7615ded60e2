package com.drataro.app.data

/** 两个 BOM 版本（a、b）的对比结果。 */
data class BomDiff(
    val a: BomVersionBrief,
    val b: BomVersionBrief,
    val added: List<BomItem> = emptyList(),
    val removed: List<BomItem> = emptyList(),
    val changed: List<ChangedItem> = emptyList(),
)
