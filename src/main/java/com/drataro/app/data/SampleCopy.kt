package com.drataro.app.data

// 样品份（物理样品实体）。
data class SampleCopy(
    val id: Int,
    val sampleId: Int,
    val seq: Int,
    val qrText: String? = null,
    val qrCode: QrRef? = null,
    val arrival: String? = null,
    val arrivedAt: String? = null,
    val status: Dict? = null,
    val owner: UserBrief? = null,
    val location: String? = null,
    val note: String? = null,
    val auditStatus: String? = null,
    val scrappedAt: String? = null,
    val createdBy: UserBrief? = null,
    val createdAt: String? = null
) {
    // 存活 = 未报废（无报废时间，且状态不是报废）
    val alive: Boolean
        get() = scrappedAt == null && status?.isScrap != true
}
