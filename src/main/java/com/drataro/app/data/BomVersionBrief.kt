/*
 * Holds a summary of one BOM version for Gson parsing; the JSON key "_count" fills the count
 * field.
 */
package com.drataro.app.data

import com.google.gson.annotations.SerializedName

data class BomVersionBrief(
    val id: Int,
    val version: String,
    val status: String,
    val source: String? = null,
    val note: String? = null,
    val createdAt: String? = null,
    val createdBy: UserBrief? = null,
    val frozenBy: UserBrief? = null,
    @SerializedName("_count") val count: Count? = null,
)
