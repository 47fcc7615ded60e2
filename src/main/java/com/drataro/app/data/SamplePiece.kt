package com.drataro.app.data

/** A piece of a sample. */
data class SamplePiece(
    val id: Int,
    val name: String,
    val qrText: String? = null,
    val arrival: String? = null,
    val status: Dict? = null,
    val stage: Dict? = null,
    val owner: UserBrief? = null,
    val superseded: Boolean? = null,
    val relation: String? = null,
    val pieceCount: Int? = null,
    val piecesAlive: Int? = null,
    val mainAlive: Boolean? = null,
)
