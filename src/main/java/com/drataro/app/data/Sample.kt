/*
 * Models one sample record read from JSON through Gson, whose annotation maps the "_count" key
 * onto count. Related records appear both as ids (projectId, parentId) and as nested summaries
 * (project, parent), while iterations and children hold further Sample objects, so one record can
 * carry a tree of samples. The only computed member, pending, reads arrival on each access instead
 * of storing a flag.
 */
package com.drataro.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every field except id and name is nullable. When built in Kotlin without a quantity, quantity
 * defaults to 1. pending matches arrival against the exact string "PENDING", so null, lowercase or
 * any other value gives false.
 */
data class Sample(
    val id: Int,
    val name: String,
    val qrText: String? = null,
    val qrCode: QrRef? = null,
    val projectId: Int? = null,
    val subProjectId: Int? = null,
    val parentId: Int? = null,
    val isRoot: Boolean = false,
    val superseded: Boolean = false,
    // Receipt state: "PENDING" while the goods have not been checked in.
    val arrival: String? = null,
    val arrivedAt: String? = null,
    val project: Named? = null,
    val subProject: Named? = null,
    val parent: Named? = null,
    val iterationOf: Named? = null,
    val iterations: List<Sample>? = null,
    val children: List<Sample>? = null,
    val stage: Dict? = null,
    val status: Dict? = null,
    val maker: UserBrief? = null,
    val owner: UserBrief? = null,
    val auditor: UserBrief? = null,
    val createdBy: UserBrief? = null,
    val supplierId: Int? = null,
    val supplier: String? = null,
    val unitPrice: Double? = null,
    val costPending: Boolean? = null,
    val quantity: Int? = 1,
    val description: String? = null,
    val auditStatus: String? = null,
    val createdAt: String? = null,
    val lastActiveAt: String? = null,
    val media: List<Media>? = null,
    val photos: List<Media>? = null,
    val copies: List<SampleCopy>? = null,
    val pieceCount: Int? = null,
    val piecesAlive: Int? = null,
    val mainAlive: Boolean? = null,
    // Other pieces sharing this sample's model.
    val sameModel: List<SamplePiece>? = null,
    val modelPieceCount: Int? = null,
    val current: Boolean? = null,
    @SerializedName("_count") val count: Count? = null,
) {
    /** True while the goods are not yet checked in. */
    val pending: Boolean get() = arrival == "PENDING"
}
