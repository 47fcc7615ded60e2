/*
 * Only result must be supplied; code, text, sampleId, copyId, copySeq and message all default to
 * null.
 */
package com.drataro.app.data

data class ResolveResp(
    val result: String,
    val code: String? = null,
    val text: String? = null,
    val sampleId: Int? = null,
    val copyId: Int? = null,
    val copySeq: Int? = null,
    val message: String? = null,
)
